/*
 * Holds the lifecycle state that both kinds of stream share; subclasses change it in their own
 * synchronized methods and in network callbacks.
 */
package buzz.getcoco.media;

import androidx.annotation.NonNull;

/**
 * Base of the streams of a session's channel: the TxStream a node sends and the RxStream it
 * receives.
 */
abstract class Stream {

  enum State {
    /**
     * Known, but not (or no longer) running.
     */
    CREATED,
    STARTED,
    /**
     * Ended on the network.
     */
    DESTROYED,
  }

  /**
   * The stream can't do what was asked in its present state, for example receive a stream that
   * has ended or through a session that has left.
   */
  static final class StateException extends Exception {
    StateException(@NonNull String message) {
      super(message);
    }
  }

  @NonNull
  protected volatile State status = State.CREATED;

  @NonNull
  State getStatus() {
    return status;
  }
} // Stream
