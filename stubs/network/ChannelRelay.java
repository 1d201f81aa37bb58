/*
 * STAND-IN for the network service that joins the nodes of a media session; these machines don't
 * have it. It is an in-process relay keyed by network id and channel id: nodes join and leave, a
 * node creates and destroys streams, the other members are told of each (a late joiner of those
 * already there), and a frame sent on a stream reaches every member receiving it, each with its
 * own copy of the bytes. Leaving ends the leaver's streams. It only routes; it makes no data.
 *
 * Callbacks come on the calling thread, under the relay's one lock, so every member sees the
 * streams come and go in the same order.
 */
package network;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One node's membership of one channel.
 */
public final class ChannelRelay {

  /**
   * A member is told of the other members' streams.
   */
  public interface Member {
    void onStreamCreated(long nodeId, long streamId, String channelName, String sdp);

    void onStreamDestroyed(long nodeId, long streamId);
  }

  /**
   * Receives the frames of one stream, and is told when it ends.
   */
  public interface Receiver {
    void onData(byte[] message);

    void onStreamDestroyed();
  }

  private static final Object LOCK = new Object();
  /**
   * Channel key (network id, channel id) to its members, by node id.
   */
  private static final Map<List<Object>, Map<Long, ChannelRelay>> CHANNELS = new HashMap<>();
  /**
   * Every stream of every channel, by its id.
   */
  private static final Map<Long, RelayStream> STREAMS = new HashMap<>();
  private static long lastStreamId = 0;

  private final List<Object> channelKey;
  private final long nodeId;
  private Member member;

  public ChannelRelay(String networkId, int channelId, long nodeId) {
    this.channelKey = Arrays.asList(networkId, channelId);
    this.nodeId = nodeId;
  }

  /**
   * Joins the channel, and tells the member of the streams already there.
   */
  public void join(Member member) {
    synchronized (LOCK) {
      this.member = member;
      CHANNELS.computeIfAbsent(channelKey, key -> new LinkedHashMap<>()).put(nodeId, this);
      for (RelayStream stream : new ArrayList<>(STREAMS.values())) {
        if (stream.owner.channelKey.equals(channelKey) && stream.owner != this) {
          member.onStreamCreated(stream.owner.nodeId, stream.id, stream.channelName, stream.sdp);
        }
      }
    }
  }

  /**
   * Leaves the channel: this node's streams end, for the other members and for the streams
   * themselves, and what this node received stops.
   */
  public void leave() {
    synchronized (LOCK) {
      if (!isMember()) {
        return;
      }
      final Map<Long, ChannelRelay> members = CHANNELS.get(channelKey);
      members.remove(nodeId);
      if (members.isEmpty()) {
        CHANNELS.remove(channelKey);
      }
      for (RelayStream stream : new ArrayList<>(STREAMS.values())) {
        stream.receivers.values().removeIf(membership -> membership == this);
        if (stream.owner == this) {
          end(stream);
          stream.onDestroyed.run();
        }
      }
    }
  }

  /**
   * @return the new stream's id, or -1 where this node is not in the channel
   */
  public long createStream(String channelName, String sdp, Runnable onDestroyed) {
    synchronized (LOCK) {
      if (!isMember()) {
        return -1;
      }
      final RelayStream stream = new RelayStream(++lastStreamId, this, channelName, sdp, onDestroyed);
      STREAMS.put(stream.id, stream);
      for (ChannelRelay other : otherMembers()) {
        other.member.onStreamCreated(nodeId, stream.id, channelName, sdp);
      }
      return stream.id;
    }
  }

  public void destroyStream(long streamId) {
    synchronized (LOCK) {
      final RelayStream stream = STREAMS.get(streamId);
      if (null != stream && stream.owner == this) {
        end(stream);
      }
    }
  }

  /**
   * Sends the bytes to every member receiving the stream, each a copy of its own.
   */
  public void send(long streamId, byte[] message) {
    synchronized (LOCK) {
      final RelayStream stream = STREAMS.get(streamId);
      if (null == stream || stream.owner != this) {
        return;
      }
      for (Receiver receiver : stream.receivers.keySet()) {
        receiver.onData(message.clone());
      }
    }
  }

  /**
   * @return false where this node is not in the channel, or the stream is not there
   */
  public boolean receive(long streamId, Receiver receiver) {
    synchronized (LOCK) {
      final RelayStream stream = STREAMS.get(streamId);
      if (!isMember() || null == stream || !stream.owner.channelKey.equals(channelKey)) {
        return false;
      }
      stream.receivers.put(receiver, this);
      return true;
    }
  }

  public void stopReceiving(long streamId, Receiver receiver) {
    synchronized (LOCK) {
      final RelayStream stream = STREAMS.get(streamId);
      if (null != stream) {
        stream.receivers.remove(receiver);
      }
    }
  }

  private boolean isMember() {
    final Map<Long, ChannelRelay> members = CHANNELS.get(channelKey);
    return null != members && this == members.get(nodeId);
  }

  private List<ChannelRelay> otherMembers() {
    final List<ChannelRelay> others = new ArrayList<>(CHANNELS.getOrDefault(channelKey, Map.of()).values());
    others.remove(this);
    return others;
  }

  /**
   * Removes the stream, and tells its receivers and the other members.
   */
  private static void end(RelayStream stream) {
    STREAMS.remove(stream.id);
    for (Receiver receiver : new ArrayList<>(stream.receivers.keySet())) {
      receiver.onStreamDestroyed();
    }
    for (ChannelRelay other : stream.owner.otherMembers()) {
      other.member.onStreamDestroyed(stream.owner.nodeId, stream.id);
    }
  }

  private static final class RelayStream {
    final long id;
    final ChannelRelay owner;
    final String channelName;
    final String sdp;
    final Runnable onDestroyed;
    /**
     * Each receiver, with the membership it receives through.
     */
    final Map<Receiver, ChannelRelay> receivers = new LinkedHashMap<>();

    RelayStream(long id, ChannelRelay owner, String channelName, String sdp, Runnable onDestroyed) {
      this.id = id;
      this.owner = owner;
      this.channelName = channelName;
      this.sdp = sdp;
      this.onDestroyed = onDestroyed;
    }
  }
}
