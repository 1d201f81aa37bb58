/*
 * Identifies a media node by a network id, a channel and a node id held in Node.Id, and lets it be
 * parceled, sorted, compared and turned into a URI and back. equals and hashCode delegate to Id,
 * while compareTo orders by network id ignoring case, then by channel, then by node id. The parcel
 * constructor reads fields in the same order writeToParcel writes them.
 */
package buzz.getcoco.media;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.google.android.exoplayer2.upstream.DataSource;

import java.util.Objects;

public class Node implements Comparable<Node>, Parcelable {

  /**
   * Rebuilds each Node through the Parcel constructor, so the order in writeToParcel has to match
   * that constructor.
   */
  @Keep
  public static final Parcelable.Creator<Node> CREATOR = new Parcelable.Creator<Node>() {

    @Override
    public Node createFromParcel(Parcel in) {
      return new Node(in);
    }

    @Override
    public Node[] newArray(int size) {
      return new Node[size];
    }
  };
  private final Id id;

  Node(String network, int channel, long nodeId) {
    this.id = new Id(network, channel, nodeId);
  }

  /**
   * Reads network, node, then channel, the order writeToParcel writes them; changing one side
   * alone would mix up the values.
   */
  Node(@NonNull Parcel in) {
    String networkId = in.readString();
    long nodeId = in.readLong();
    int channel = in.readInt();
    this.id = new Id(networkId, channel, nodeId);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(@NonNull Parcel dest, int flags) {
    dest.writeString(id.networkId);
    dest.writeLong(id.nodeId);
    dest.writeInt(id.channelId);
  }

  @NonNull
  public DataSource.Factory getDataSourceFactory() {
    return new NodeDataSource.Factory();
  }

  public Id getId() {
    return this.id;
  }

  @NonNull
  @Override
  public String toString() {
    return "Node{" +
        "id=" + id +
        '}';
  }

  @Override
  public int compareTo(@NonNull Node o) {
    final String thisNetId = id.networkId;
    final String otherNetId = o.id.networkId;
    int compare = thisNetId.compareToIgnoreCase(otherNetId);
    if (0 == compare) {
      compare = Integer.compare(id.channelId, o.id.channelId);
      if (0 == compare) {
        compare = Long.compare(id.nodeId, o.id.nodeId);
      }
    }
    return compare;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof Node)) return false;
    Node node = (Node) o;
    return Objects.equals(id, node.id);
  }

  /**
   * Like equals but without the channel, so the same node seen on channels 1 and 2 matches.
   */
  public boolean equalsIgnoreChannel(Object o) {
    if (this == o) return true;
    if (!(o instanceof Node)) return false;
    Node node = (Node) o;
    return Objects.equals(id.networkId, node.id.networkId) && Objects.equals(id.nodeId,
        node.id.nodeId);
  }

  @Override
  public int hashCode() {
    return Objects.hash(id);
  }

  public static final class Id {
    private static final String URI_SCHEME = "Node.Id";
    private static final String SEPARATOR = ":";
    private final int channelId;
    @NonNull
    private final String networkId;
    private final long nodeId;

    public Id(@NonNull String networkId, int channelId, long nodeId) {
      this.networkId = networkId;
      this.nodeId = nodeId;
      this.channelId = channelId;
    }

    @NonNull
    String getNetworkId() {
      return this.networkId;
    }

    long getNodeId() {
      return this.nodeId;
    }

    int getChannelId() {
      return this.channelId;
    }

    /**
     * For example, channel 2, node 5 and network "abc" give fragment "2:5:abc" with an empty
     * scheme-specific part.
     */
    @NonNull
    public Uri toUri() {
      final String fragment = "" + channelId + SEPARATOR + nodeId + SEPARATOR + networkId;
      return Uri.fromParts(Id.URI_SCHEME, "", fragment);
    }

    @NonNull
    public static Id fromUri(@NonNull Uri uri) {
      final String scheme = uri.getScheme();
      final String fragment = uri.getFragment();
      // The limit of 3 keeps separators inside the network id, so "2:5:a:b" yields network "a:b".
      final String[] split = fragment.split(SEPARATOR, 3);
      final int channelId = Integer.parseInt(split[0]);
      final long nodeId = Long.parseLong(split[1]);
      final String networkId = split[2];
      // This check runs only when assertions are enabled, and only after the fragment has been
      // parsed.
      assert URI_SCHEME.equals(scheme) : "Illegal scheme: " + scheme;
      return new Id(networkId, channelId, nodeId);
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof Id)) return false;
      Id id = (Id) o;
      return nodeId == id.nodeId && channelId == id.channelId && Objects.equals(networkId, id.networkId);
    }

    @Override
    public int hashCode() {
      return Objects.hash(networkId, nodeId, channelId);
    }

    @NonNull
    @Override
    public String toString() {
      return "Id{" +
          "networkId='" + networkId + '\'' +
          ", nodeId=" + nodeId +
          ", channelId=" + channelId +
          '}';
    }
  }
}
