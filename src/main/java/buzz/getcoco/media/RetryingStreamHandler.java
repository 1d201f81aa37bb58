/*
 * Drives one stream's start and stop through a state table. Subclasses supply startStream() and
 * stopStream() and call postStart() or postStop(), which queue events onto a shared single-thread
 * executor where handle() feeds them to the machine. Entering STARTING runs tryStartStream();
 * success yields STREAM_STARTED, and failure leaves the machine in STARTING until the timer set by
 * setRetryTimer fires RETRY. A far-side end skips the machine and goes straight to the listener.
 */
package buzz.getcoco.media;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Starts and stops one stream on a background thread, through a {@link FiniteStateMachine}. While
 * startStream() throws, it is tried again every {@link #RETRY_DELAY_MS} until it succeeds or a stop
 * comes. A stop calls stopStream() only for a started stream; a repeated start or stop changes
 * nothing.
 */
abstract class RetryingStreamHandler<T extends Stream> {
  private static final String TAG = "RetryingStreamHandler";
  /**
   * Also the STARTING row's timeout, so a stream that keeps failing is tried about twice a second.
   */
  static final long RETRY_DELAY_MS = 500;

  /**
   * One thread for every handler, so each machine's events, retries included, run in order.
   */
  private static final ScheduledExecutorService EXECUTOR = Executors.newSingleThreadScheduledExecutor(runnable -> {
    final Thread thread = new Thread(runnable, TAG);
    // A daemon thread, so the shared thread does not keep the process alive.
    thread.setDaemon(true);
    return thread;
  });

  private enum State implements FiniteStateMachine.State {
    STOPPED, STARTING, STARTED
  }

  private enum Event implements FiniteStateMachine.Event {
    START, STOP, RETRY, STREAM_STARTED
  }

  @NonNull
  private final T stream;
  @NonNull
  private final StreamDestroyedListener<T> streamDestroyedListener;
  @NonNull
  private final FiniteStateMachine<State, Event, Void> machine;
  @Nullable
  private ScheduledFuture<?> retry;

  RetryingStreamHandler(@NonNull T stream, @NonNull StreamDestroyedListener<T> streamDestroyedListener) {
    this.stream = stream;
    this.streamDestroyedListener = streamDestroyedListener;
    // RETRY has a row only from STARTING back to STARTING, so each retry runs the entry action and
    // timeout again, and a RETRY that arrives in any other state finds no row.
    this.machine = new FiniteStateMachine<>(getClass().getSimpleName(), State.STOPPED, this::setRetryTimer,
        Arrays.asList(
            new FiniteStateMachine.EventTable<>(Event.START, State.STOPPED, State.STARTING, null),
            new FiniteStateMachine.EventTable<>(Event.START, State.STARTING, null, null),
            new FiniteStateMachine.EventTable<>(Event.START, State.STARTED, null, null),
            new FiniteStateMachine.EventTable<>(Event.RETRY, State.STARTING, State.STARTING, null),
            new FiniteStateMachine.EventTable<>(Event.STREAM_STARTED, State.STARTING, State.STARTED, null),
            new FiniteStateMachine.EventTable<>(Event.STOP, State.STOPPED, null, null),
            new FiniteStateMachine.EventTable<>(Event.STOP, State.STARTING, State.STOPPED, null),
            new FiniteStateMachine.EventTable<>(Event.STOP, State.STARTED, State.STOPPED, args -> stopStream())),
        Arrays.asList(
            new FiniteStateMachine.StateTable<>(State.STOPPED, 0, null, null),
            new FiniteStateMachine.StateTable<>(State.STARTING, RETRY_DELAY_MS, args -> tryStartStream(), null),
            new FiniteStateMachine.StateTable<>(State.STARTED, 0, null, null)));
  }

  protected abstract void startStream() throws Stream.StateException;

  protected abstract void stopStream();

  protected final void postStart() {
    post(Event.START);
  }

  protected final void postStop() {
    post(Event.STOP);
  }

  /**
   * Called by the stream when it ends from the far side.
   */
  final void onStreamDestroyed() {
    streamDestroyedListener.onStreamDestroyed(stream);
  }

  private void post(@NonNull Event event) {
    // Queued in call order; the caller does not wait, so the state has not changed yet when
    // postStart() or postStop() returns.
    EXECUTOR.execute(() -> handle(event));
  }

  /**
   * Runs on the executor's thread only, so a retry that a transition cancels is never running.
   */
  private void handle(@NonNull Event event) {
    try {
      // A RuntimeException, from stopStream() for example, is logged and dropped rather than
      // escaping into the executor that every handler shares.
      machine.handleEvent(event);
    } catch (RuntimeException e) {
      Log.w(TAG, "handle: " + event + " failed on: " + this, e);
    }
  }

  @Nullable
  private Event tryStartStream() {
    try {
      startStream();
      // On failure the null below means no event, so the machine stays in STARTING until the retry
      // fires.
      return Event.STREAM_STARTED;
    } catch (Stream.StateException e) {
      Log.d(TAG, "tryStartStream: retrying in " + RETRY_DELAY_MS + "ms: " + e.getMessage());
      return null;
    }
  }

  /**
   * The machine's timer: each transition cancels the pending retry, and entering STARTING, the one
   * state with a timeout, schedules the next.
   */
  private void setRetryTimer(long timeout, Void args) {
    // Every transition passes through here, so a retry scheduled in STARTING is cancelled when
    // STOP or STREAM_STARTED leaves it.
    if (null != retry) {
      retry.cancel(false);
    }
    // A timeout of 0, as in STOPPED and STARTED, leaves no retry pending; entering STARTING
    // schedules a RETRY 500 ms out.
    retry = 0 < timeout ? EXECUTOR.schedule(() -> handle(Event.RETRY), timeout, TimeUnit.MILLISECONDS) : null;
  }

  @NonNull
  @Override
  public String toString() {
    return "RetryingStreamHandler{" +
        "machine=" + machine +
        '}';
  }
} // RetryingStreamHandler
