/*
 * Runs a table-driven state machine. handleEvent finds the EventTable row matching both the event
 * and the current state. A row without a next state only runs its action. Otherwise it runs the
 * action, then the old state's exit, switches state, restarts the timer with the new state's
 * timeout, and runs the new state's entry. An entry may return a further event, which the same
 * locked loop handles immediately, so events and callbacks are serialized on the machine's
 * monitor.
 */
package buzz.getcoco.media;

import android.util.Log;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

@SuppressWarnings("ALL")
class FiniteStateMachine<S extends FiniteStateMachine.State, E extends FiniteStateMachine.Event, A> {
  private static final String TAG = "FiniteStateMachine";
  private final String owner;
  private final TimerCallback<A> timerCallback;
  private final List<EventTable<S, E, A>> eventTables;
  private final List<StateTable<S, E, A>> stateTables;
  /**
   * Counts loop passes across all calls, including chained entry events, and is used only in logs.
   */
  private int runCount = 0;
  private S currentState;

  public FiniteStateMachine(String owner, S initialState, TimerCallback<A> timerCallback, List<EventTable<S, E, A>> eventTables, List<StateTable<S, E, A>> stateTables) {
    this.owner = owner;
    this.currentState = initialState;
    this.timerCallback = timerCallback;
    // Copies the lists, so later changes to the caller's lists do not affect the machine, but the
    // table objects themselves are shared.
    this.eventTables = new ArrayList<>(eventTables);
    this.stateTables = new ArrayList<>(stateTables);
  }

  public void handleEvent(E event) {
    handleEvent(event, null);
  }

  public synchronized void handleEvent(E event, A args) {
    Log.d(TAG, "handleEvent: started, owner: " + owner);
    if (null == event)
      throw new NullPointerException();
    do {
      runCount++;
      Log.d(TAG, "event: " + event + ", currentState: " + currentState + ", runCount: " + runCount);
      int etIndex;
      // An event with no row for the current state throws, so every event must be listed for every
      // state in which it can arrive.
      if (0 > (etIndex = getIndex(event)))
        throw new IllegalArgumentException("unknown event: " + event + ", onState: " + currentState);
      EventTable<S, E, A> eventTable = eventTables.get(etIndex);
      Log.v(TAG, "eventTable: " + eventTable);
      // A row without a next state is an internal action. It skips the exit, entry and timer, and
      // leaves the state unchanged.
      if (null == eventTable.nextState) {
        if (null != eventTable.actionCallback)
          eventTable.actionCallback.triggerAction(args);
        Log.v(TAG, "no next state, exiting");
        return;
      }
      int stIndex;
      if (0 > (stIndex = getIndex(currentState)))
        throw new IllegalArgumentException("unknown current state " + currentState);
      StateTable<S, E, A> oldStateTable = stateTables.get(stIndex);
      Log.v(TAG, "oldTable: " + oldStateTable);
      // The action runs before the old state's exit, and both run before currentState changes.
      if (null != eventTable.actionCallback)
        eventTable.actionCallback.triggerAction(args);
      if (null != oldStateTable.exitCallback)
        oldStateTable.exitCallback.triggerExit(args);
      currentState = eventTable.nextState;
      Log.v(TAG, "nextState: " + currentState);
      if (0 > (stIndex = getIndex(currentState)))
        throw new IllegalArgumentException("unknown current state " + currentState);
      StateTable<S, E, A> curStateTable = stateTables.get(stIndex);
      Log.v(TAG, "curTable: " + curStateTable);
      // Runs on every transition, including one back to the same state, with the new state's
      // current timeout.
      if (null != timerCallback)
        timerCallback.triggerTimer(curStateTable.fetch.getTimeout(), args);
      // Cleared so the loop ends unless the entry callback returns another event. That event is
      // processed with the same args, and entries that always return events keep the loop running.
      event = null;
      if (null != curStateTable.entryCallback)
        event = curStateTable.entryCallback.triggerEntry(args);
    } while (null != event);
    Log.d(TAG, "handleEvent: completed");
  }

  /**
   * Sets the state without locking and without any action, exit, entry or timer call.
   */
  public void unsafeSetState(S state) {
    this.currentState = state;
  }

  public S getCurrentState() {
    return currentState;
  }

  /**
   * Linear scan in which the first matching row wins, so a duplicate (event, state) row is never
   * used.
   */
  private int getIndex(E event) {
    int i;
    for (i = 0; i < eventTables.size(); i++) {
      EventTable<S, E, A> eventTable = eventTables.get(i);
      boolean isSameEvent = Objects.equals(eventTable.event, event);
      boolean isSameState = Objects.equals(eventTable.conditionState, currentState);
      if (isSameEvent && isSameState)
        return i;
    }
    return -1;
  }

  /**
   * Matches by identity or equals(). Rows for the same state after the first are ignored.
   */
  private int getIndex(S state) {
    int i;
    for (i = 0; i < stateTables.size(); i++)
      if (stateTables.get(i).state == state || stateTables.get(i).state.equals(state))
        return i;
    return -1;
  }

  @NonNull
  @Override
  public String toString() {
    return "FiniteStateMachine{" +
            "runCount=" + runCount +
            ", currentState=" + currentState +
            '}';
  }

  // Interfaces
  public static interface State {
  }

  public static interface Event {
  }

  public static interface TimerCallback<A> {
    void triggerTimer(long timeout, A args);
  }

  public static interface ActionCallback<A> {
    void triggerAction(A args);
  }

  public static interface ExitActionCallback<A> {
    void triggerExit(A args);
  }

  public static interface EntryActionCallback<E, A> {
    E triggerEntry(A args);
  }

  public static interface FetchTimeout {
    long getTimeout();
  }

  public static class StateTable<S extends State, E extends Event, A> {
    public final S state;
    public final FetchTimeout fetch;
    private final EntryActionCallback<E, A> entryCallback;
    private final ExitActionCallback<A> exitCallback;

    /**
     * Wraps a fixed timeout so both constructors supply a FetchTimeout.
     */
    public StateTable(S state, long timeout, EntryActionCallback<E, A> entryCallback, ExitActionCallback<A> exitCallback) {
      this(state, () -> timeout, entryCallback, exitCallback);
    }

    /**
     * The timeout is fetched on each entry to this state, so a FetchTimeout can return a different
     * value each time.
     */
    public StateTable(S state, FetchTimeout fetch, EntryActionCallback<E, A> entryCallback, ExitActionCallback<A> exitCallback) {
      this.state = state;
      this.fetch = fetch;
      this.entryCallback = entryCallback;
      this.exitCallback = exitCallback;
    }

    @NonNull
    @Override
    public String toString() {
      StringBuffer sb = new StringBuffer();
      sb.append("StateTable{");
      sb.append("state=").append(state);
      sb.append(", timeout=").append(fetch.getTimeout());
      sb.append(", fetch=").append(fetch);
      sb.append(", entryCallback=").append(entryCallback);
      sb.append(", exitCallback=").append(exitCallback);
      sb.append('}');
      return sb.toString();
    }

  }

  public static class EventTable<S extends State, E extends Event, A> {

    public final E event;
    public final S conditionState;
    public final S nextState;
    private final ActionCallback<A> actionCallback;

    public EventTable(E event, S conditionState, S nextState, ActionCallback<A> actionCallback) {
      this.event = event;
      this.conditionState = conditionState;
      this.nextState = nextState;
      this.actionCallback = actionCallback;
    }

    @NonNull
    @Override
    public String toString() {
      StringBuffer sb = new StringBuffer();
      sb.append("EventTable{");
      sb.append("event=").append(event);
      sb.append(", conditionState=").append(conditionState);
      sb.append(", nextState=").append(nextState);
      sb.append(", actionCallback=").append(actionCallback);
      sb.append('}');
      return sb.toString();
    }
  }
}
