/*
 * Checks that a Node survives a Parcel and that its Id survives a URI, with a network id that
 * holds a colon. It also checks Node ordering: network id ignoring case, then channel, then node
 * id. Finally it checks that equalsIgnoreChannel matches nodes that differ only in channel, while
 * equals does not.
 */
package buzz.getcoco.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A node handed on, and the order and equality that apps sort and match nodes by.
 */
@RunWith(RobolectricTestRunner.class)
public class NodeTest {

  @Test
  public void nodeTravelsThroughParcelAndUri() {
    final Node node = new Node("net:work", 3, 42);
    final Parcel parcel = Parcel.obtain();
    node.writeToParcel(parcel, 0);
    // Rewinds so createFromParcel reads from the start of what was written.
    parcel.setDataPosition(0);
    assertEquals(node, Node.CREATOR.createFromParcel(parcel));
    parcel.recycle();

    final Node.Id id = Node.Id.fromUri(node.getId().toUri());
    assertEquals(node.getId(), id);
    assertEquals("net:work", id.getNetworkId());
  }

  @Test
  public void ordersByNetworkIgnoringCaseThenChannelThenNode() {
    assertEquals(0, new Node("NET", 1, 1).compareTo(new Node("net", 1, 1)));
    // The network decides first: "a" sorts before "B" ignoring case, even though channel and node
    // 9 are larger.
    assertTrue(0 > new Node("a", 9, 9).compareTo(new Node("B", 1, 1)));
    assertTrue(0 > new Node("a", 1, 9).compareTo(new Node("a", 2, 1)));
    assertTrue(0 > new Node("a", 1, 1).compareTo(new Node("a", 1, 2)));

    assertTrue(new Node("a", 1, 7).equalsIgnoreChannel(new Node("a", 2, 7)));
    assertNotEquals(new Node("a", 1, 7), new Node("a", 2, 7));
    assertFalse(new Node("a", 1, 7).equalsIgnoreChannel(new Node("a", 1, 8)));
  }
}
