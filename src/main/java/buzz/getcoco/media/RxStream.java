/*
 * Receives one remote stream through the relay named in its info. start() registers a receiver
 * that wraps each message in a Frame for the source and passes a far-side end on to it, and stop()
 * unregisters that receiver. Both methods are synchronized, so the receiver field and status
 * change together.
 */
package buzz.getcoco.media;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import network.ChannelRelay;

/**
 * Receives one remote stream and hands each frame to the source that started it.
 */
final class RxStream extends Stream {
  @NonNull
  private final RxStreamInfo info;
  @Nullable
  private ChannelRelay.Receiver receiver;

  RxStream(@NonNull RxStreamInfo info) {
    this.info = info;
  }

  /**
   * @throws StateException while the stream can't be received: the session has left, or the
   *                        stream has ended
   */
  synchronized void start(@NonNull RetryingMediaSource source) throws StateException {
    final ChannelRelay.Receiver receiver = new ChannelRelay.Receiver() {
      @Override
      public void onData(@NonNull byte[] message) {
        // Each Frame shares the received array, with no copy.
        source.onStreamDataReceived(new Frame(message));
      }

      @Override
      public void onStreamDestroyed() {
        // Set before the source is told, so the source already sees DESTROYED.
        status = State.DESTROYED;
        source.onStreamDestroyed();
      }
    };
    // The field is set only after receive() accepts, so a failed start leaves no receiver for
    // stop() to remove.
    if (!info.relay.receive(info.streamId, receiver)) {
      throw new StateException("can't receive: " + info);
    }
    this.receiver = receiver;
    status = State.STARTED;
  }

  synchronized void stop() {
    if (null != receiver) {
      info.relay.stopReceiving(info.streamId, receiver);
      receiver = null;
    }
    if (State.STARTED == status) {
      // A stopped stream returns to CREATED and can be started again; DESTROYED is kept.
      status = State.CREATED;
    }
  }

  @NonNull
  @Override
  public String toString() {
    return "RxStream{" +
        "info=" + info +
        ", status=" + status +
        '}';
  }
} // RxStream
