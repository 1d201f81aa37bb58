/*
 * Builds a two-state machine from event rows (event, current state, next state, action) and state
 * rows (state, timeout, entry, exit). It checks the order of callbacks on a transition, that a row
 * with a null next state runs only its action, and that an event with no row for the current state
 * throws and leaves the state as it was.
 */
package buzz.getcoco.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FiniteStateMachineTest {
  private enum S implements FiniteStateMachine.State { IDLE, BUSY }

  private enum E implements FiniteStateMachine.Event { GO, PING, HALT }

  @Test
  public void rowWithoutNextStateRunsOnlyItsActionAndUnknownEventsThrow() {
    final List<String> calls = new ArrayList<>();
    final FiniteStateMachine<S, E, String> machine = new FiniteStateMachine<>("test", S.IDLE,
        (timeout, args) -> calls.add("timer " + timeout),
        Arrays.asList(
            new FiniteStateMachine.EventTable<>(E.GO, S.IDLE, S.BUSY, args -> calls.add("go " + args)),
            new FiniteStateMachine.EventTable<>(E.PING, S.BUSY, null, args -> calls.add("ping " + args))),
        Arrays.asList(
            new FiniteStateMachine.StateTable<>(S.IDLE, 0, null, args -> calls.add("exit idle")),
            new FiniteStateMachine.StateTable<S, E, String>(S.BUSY, 7, args -> {
              calls.add("enter busy");
              return null;
            }, args -> calls.add("exit busy"))));

    machine.handleEvent(E.GO, "a");
    // GO in IDLE runs its row's action with "a", then IDLE's exit, then the timer callback with
    // BUSY's timeout of 7, then BUSY's entry.
    assertEquals(Arrays.asList("go a", "exit idle", "timer 7", "enter busy"), calls);

    calls.clear();
    machine.handleEvent(E.PING, "b");
    // PING's row has no next state, so no exit, timer or entry runs.
    assertEquals(Collections.singletonList("ping b"), calls);
    assertEquals(S.BUSY, machine.getCurrentState());

    // GO has a row for IDLE only, HALT none at all.
    assertThrows(IllegalArgumentException.class, () -> machine.handleEvent(E.GO));
    assertThrows(IllegalArgumentException.class, () -> machine.handleEvent(E.HALT));
    // Neither rejected event moved the machine out of BUSY.
    assertEquals(S.BUSY, machine.getCurrentState());
  }
}
