/*
 * Sends one of this node's streams through the session's relay. create() registers it and records
 * the network's id, sendData() sends each frame's full header-and-payload bytes, and destroy()
 * ends it. All three are synchronized, so no frame is sent while the id or status is changing.
 */
package buzz.getcoco.media;

import android.util.Log;

import androidx.annotation.NonNull;

import network.ChannelRelay;

/**
 * One outgoing stream of this node, named by a handler builder's channel name and carrying its
 * SDP. It is STARTED from create() until destroy(), or until the session leaves the channel.
 */
final class TxStream extends Stream {
  private static final String TAG = "TxStream";

  @NonNull
  private final ChannelRelay relay;
  @NonNull
  private final String channelName;
  @NonNull
  private final String sdp;
  /**
   * Stays -1 until create() gets an id.
   */
  private long streamId = -1;

  TxStream(@NonNull ChannelRelay relay, @NonNull String channelName, @NonNull String sdp) {
    this.relay = relay;
    this.channelName = channelName;
    this.sdp = sdp;
  }

  /**
   * Registers the stream on the network. Where the session has left, the stream is DESTROYED
   * instead, so nothing is sent on it.
   */
  synchronized void create(@NonNull RetryingMediaSink sink) {
    // The callback runs when the network ends the stream: it marks the stream DESTROYED and then
    // tells the sink.
    final long id = relay.createStream(channelName, sdp, () -> {
      Log.d(TAG, "create: destroyed by the network: " + this);
      status = State.DESTROYED;
      sink.onStreamDestroyed();
    });
    // A negative id means the session has left, and streamId stays -1.
    if (0 > id) {
      Log.w(TAG, "create: session left, not creating: " + this);
      status = State.DESTROYED;
      return;
    }
    streamId = id;
    status = State.STARTED;
  }

  synchronized void sendData(@NonNull Frame frame) {
    relay.send(streamId, frame.getMessage());
  }

  synchronized void destroy() {
    // Only a STARTED stream was registered with the relay, so a second destroy(), or one after a
    // failed create(), sends nothing.
    if (State.STARTED == status) {
      relay.destroyStream(streamId);
    }
    status = State.DESTROYED;
  }

  @NonNull
  @Override
  public String toString() {
    return "TxStream{" +
        "channelName='" + channelName + '\'' +
        ", streamId=" + streamId +
        ", status=" + status +
        '}';
  }
} // TxStream
