/*
 * Describes one remote stream, both for listeners and for starting an RxStream: who sends it, its
 * id, its channel name, its SDP and the relay to receive through. Equality and hash use only the
 * node id and stream id. That way the session's LinkedHashSet holds one entry per remote stream,
 * and endStream's remove finds the stored info.
 */
package buzz.getcoco.media;

import androidx.annotation.NonNull;

import java.util.Objects;

import network.ChannelRelay;

/**
 * One remote stream as the session announces it. Equal infos name the same remote stream: the
 * same sending node and the same stream id.
 */
final class RxStreamInfo {
  @NonNull
  final Node.Id nodeId;
  final long streamId;
  @NonNull
  final String channelName;
  @NonNull
  private final String sdp;
  /**
   * The receiving session's membership, through which an RxStream receives this stream.
   */
  @NonNull
  final ChannelRelay relay;

  RxStreamInfo(@NonNull Node.Id nodeId, long streamId, @NonNull String channelName,
               @NonNull String sdp, @NonNull ChannelRelay relay) {
    this.nodeId = nodeId;
    this.streamId = streamId;
    this.channelName = channelName;
    this.sdp = sdp;
    this.relay = relay;
  }

  @NonNull
  String getSdp() {
    return sdp;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof RxStreamInfo)) return false;
    RxStreamInfo that = (RxStreamInfo) o;
    // The channel name, SDP and relay are left out, so infos that differ only in those are equal.
    return streamId == that.streamId && nodeId.equals(that.nodeId);
  }

  @Override
  public int hashCode() {
    // Uses the same two fields as equals, as the hash-based sets holding these infos require.
    return Objects.hash(nodeId, streamId);
  }

  @NonNull
  @Override
  public String toString() {
    return "RxStreamInfo{" +
        "nodeId=" + nodeId +
        ", streamId=" + streamId +
        ", channelName='" + channelName + '\'' +
        '}';
  }
} // RxStreamInfo
