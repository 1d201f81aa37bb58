/*
 * Keeps one node's membership of a network channel. Outgoing streams arrive as handlers, and each
 * handler is given a sink on a new TxStream. Remote streams arrive through the relay's Member
 * callbacks, which update this session's InternalNode records and notify, under the static LOCK,
 * the listeners registered per node id in the process-wide LISTENERS map. SESSIONS lets a listener
 * added late catch up on abilities from every open session. close() ends it all: it blocks further
 * sends, stops the handlers, leaves the relay and reports every known remote stream as DESTROYED.
 */
package buzz.getcoco.media;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.google.android.exoplayer2.C;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import network.ChannelRelay;

/**
 * Joins one network channel as one node. The handlers added here send this node's streams; the
 * other nodes' streams reach the listeners registered for those nodes, which every session of the
 * process shares.
 */
public class MediaSession {
  private static final String TAG = "MediaSession";

  /**
   * Guards the listeners, the sessions, and each session's nodes. Listeners are called under it,
   * so each sees the streams and abilities change in order.
   */
  private static final Object LOCK = new Object();
  /**
   * Keyed by the full node id (network, channel, node); each LinkedHashSet keeps registration
   * order and ignores a second add of the same listener.
   */
  private static final Map<Node.Id, Set<StreamInfoListener>> LISTENERS = new HashMap<>();
  /**
   * Open sessions in creation order; a session is in it from its constructor until close().
   */
  private static final Set<MediaSession> SESSIONS = new LinkedHashSet<>();

  @NonNull
  private final String networkId;
  private final int channelId;
  private final long nodeId;
  /**
   * True while joined. close() sets it false under the write lock, and RetryingMediaSink sends
   * only under the read lock while it is true.
   */
  private final AtomicBoolean connected = new AtomicBoolean(true);
  private final ReadWriteLock disconnectionLock = new ReentrantReadWriteLock();
  @NonNull
  private final ChannelRelay relay;
  /**
   * The running outgoing handlers, guarded by their own monitor rather than by LOCK.
   */
  private final List<StreamHandler> handlers = new ArrayList<>();
  /**
   * The other nodes known to this session, by id.
   */
  private final Map<Node.Id, InternalNode> nodes = new HashMap<>();

  public MediaSession(@NonNull String networkId, int channelId, long nodeId) {
    this.networkId = networkId;
    this.channelId = channelId;
    this.nodeId = nodeId;
    this.relay = new ChannelRelay(networkId, channelId, nodeId);
    // Registered before join, so a listener added while the first callbacks arrive already finds
    // this session's nodes.
    synchronized (LOCK) {
      SESSIONS.add(this);
    }
    // Both callbacks go to methods that take LOCK themselves.
    relay.join(new ChannelRelay.Member() {
      @Override
      public void onStreamCreated(long remoteNodeId, long streamId, String channelName, String sdp) {
        onRemoteStreamCreated(remoteNodeId, streamId, channelName, sdp);
      }

      @Override
      public void onStreamDestroyed(long remoteNodeId, long streamId) {
        onRemoteStreamDestroyed(remoteNodeId, streamId);
      }
    });
  }

  /**
   * Sends a stream: a TxStream with the builder's channel name and SDP, and the handler that the
   * builder builds, given a sink on that stream. Each earlier handler that the new one should
   * close is stopped and forgotten; the new one is started and returned.
   */
  @NonNull
  public <T extends StreamHandler> T addStreamHandler(@NonNull StreamHandler.Builder<T> builder) {
    final TxStream stream = new TxStream(relay, builder.getChannelName(), builder.getSdp());
    final T handler = builder.build();
    // The sink is handed over before the handler is registered or started, as StreamHandler
    // requires; nothing in this method calls create() on the stream.
    handler.onSinkUpdated(new RetryingMediaSink(connected, disconnectionLock, stream));
    final List<StreamHandler> previous = new ArrayList<>();
    // Replaced handlers are picked out and removed under the monitor but stopped only after it is
    // released, so a slow stop() does not hold up close() or another add.
    synchronized (handlers) {
      for (Iterator<StreamHandler> it = handlers.iterator(); it.hasNext(); ) {
        final StreamHandler earlier = it.next();
        if (handler.shouldClosePreviousStream(earlier)) {
          previous.add(earlier);
          it.remove();
        }
      }
      handlers.add(handler);
    }
    // Old handlers stop before the new one starts, so a handler that closes its predecessor never
    // runs alongside it.
    for (StreamHandler earlier : previous) {
      Log.d(TAG, "addStreamHandler: stopping: " + earlier);
      earlier.stop();
    }
    handler.start();
    return handler;
  }

  /**
   * The other nodes that have streams in the channel now.
   */
  @NonNull
  public Set<Node> getNodes() {
    // The Node values are fresh objects built from each id's parts, and the set is the caller's to
    // keep.
    final Set<Node> withStreams = new HashSet<>();
    synchronized (LOCK) {
      for (InternalNode node : nodes.values()) {
        // A node stays in nodes after its last stream ends, so this check is what drops it from
        // the result.
        if (!node.streams.isEmpty()) {
          withStreams.add(new Node(node.id.getNetworkId(), node.id.getChannelId(), node.id.getNodeId()));
        }
      }
    }
    return withStreams;
  }

  /**
   * Turns a node's video or audio off or on, and tells that node's listeners.
   *
   * @param streamType C.TRACK_TYPE_VIDEO or C.TRACK_TYPE_AUDIO
   */
  public void setStreamAbility(@NonNull Node node, int streamType, boolean enabled) {
    synchronized (LOCK) {
      // A node that is new here first tells its listeners the default abilities: for a fresh node,
      // turning video off gives them video true, audio true, then video false.
      final InternalNode internalNode = getKnownNode(node.getId());
      // An unknown streamType throws IllegalArgumentException here, after the node has been
      // recorded and before any listener hears of a change.
      internalNode.setAbility(streamType, enabled);
      for (StreamInfoListener listener : getListeners(internalNode.id)) {
        listener.onStreamAbilityChanged(internalNode, streamType, enabled);
      }
    }
  }

  /**
   * Leaves the channel: nothing is sent after the flag turns false, the handlers stop, this node's
   * streams end for the other nodes, and the other nodes' streams end for the listeners.
   */
  public void close() {
    Log.d(TAG, "close: " + this);
    // Taking the write lock waits for every send that holds the read lock; once it is released
    // with connected false, no new send begins.
    disconnectionLock.writeLock().lock();
    try {
      connected.set(false);
    } finally {
      disconnectionLock.writeLock().unlock();
    }
    final List<StreamHandler> stopping;
    // Copied and cleared under the monitor, then stopped outside it, as in addStreamHandler.
    synchronized (handlers) {
      stopping = new ArrayList<>(handlers);
      handlers.clear();
    }
    for (StreamHandler handler : stopping) {
      handler.stop();
    }
    relay.leave();
    synchronized (LOCK) {
      SESSIONS.remove(this);
      // nodes is copied and cleared first, so each stream's listeners hear DESTROYED exactly once
      // and the session keeps no records afterwards.
      final List<InternalNode> known = new ArrayList<>(nodes.values());
      nodes.clear();
      for (InternalNode node : known) {
        for (RxStreamInfo info : node.getStreams()) {
          endStream(node, info);
        }
      }
    }
  }

  static void addStreamInfoListener(@NonNull Node.Id id, @NonNull StreamInfoListener listener) {
    synchronized (LOCK) {
      // A listener added late is told the abilities of that node at once, by every open session
      // that knows it; streams already known are not replayed to it.
      LISTENERS.computeIfAbsent(id, key -> new LinkedHashSet<>()).add(listener);
      for (MediaSession session : SESSIONS) {
        final InternalNode node = session.nodes.get(id);
        if (null != node) {
          node.tellAbilities(listener);
        }
      }
    }
  }

  static void removeStreamInfoListener(@NonNull Node.Id id, @NonNull StreamInfoListener listener) {
    synchronized (LOCK) {
      final Set<StreamInfoListener> listeners = LISTENERS.get(id);
      // The set is dropped only when this call emptied it, so an unknown id or listener changes
      // nothing.
      if (null != listeners && listeners.remove(listener) && listeners.isEmpty()) {
        LISTENERS.remove(id);
      }
    }
  }

  private void onRemoteStreamCreated(long remoteNodeId, long streamId, @NonNull String channelName,
                                     @NonNull String sdp) {
    // Remote ids take this session's network and channel, so the same remote node seen in two
    // channels is two ids.
    final Node.Id id = new Node.Id(networkId, channelId, remoteNodeId);
    final RxStreamInfo info = new RxStreamInfo(id, streamId, channelName, sdp, relay);
    Log.d(TAG, "onRemoteStreamCreated: " + info);
    synchronized (LOCK) {
      // The first stream from a node makes it known, so its listeners hear the abilities before
      // the STARTED.
      final InternalNode node = getKnownNode(id);
      node.streams.add(info);
      for (StreamInfoListener listener : getListeners(id)) {
        listener.onStreamUpdated(node, info, Stream.State.STARTED);
      }
    }
  }

  private void onRemoteStreamDestroyed(long remoteNodeId, long streamId) {
    final Node.Id id = new Node.Id(networkId, channelId, remoteNodeId);
    Log.d(TAG, "onRemoteStreamDestroyed: node: " + id + ", streamId: " + streamId);
    synchronized (LOCK) {
      final InternalNode node = nodes.get(id);
      // A destroy for a node never seen is dropped without making that node known.
      if (null == node) {
        return;
      }
      // getStreams() returns a copy, so endStream can remove from the live set while this loop
      // runs.
      for (RxStreamInfo info : node.getStreams()) {
        if (streamId == info.streamId) {
          endStream(node, info);
        }
      }
    }
  }

  /**
   * Forgets one of the node's streams, and tells the node's listeners that it ended.
   */
  private static void endStream(@NonNull InternalNode node, @NonNull RxStreamInfo info) {
    // Callers hold LOCK; removing before telling means a listener that reads the node's streams in
    // the callback already sees this one gone.
    node.streams.remove(info);
    for (StreamInfoListener listener : getListeners(node.id)) {
      listener.onStreamUpdated(node, info, Stream.State.DESTROYED);
    }
  }

  /**
   * A node, once known, stays known to this session until it closes, so its abilities last while
   * its streams come and go. A node that becomes known tells its listeners its abilities.
   */
  @NonNull
  private InternalNode getKnownNode(@NonNull Node.Id id) {
    // Callers hold LOCK, which also guards nodes.
    InternalNode node = nodes.get(id);
    if (null == node) {
      node = new InternalNode(id);
      nodes.put(id, node);
      for (StreamInfoListener listener : getListeners(id)) {
        node.tellAbilities(listener);
      }
    }
    return node;
  }

  /**
   * A copy, so a listener may register or leave while it is told.
   */
  @NonNull
  private static List<StreamInfoListener> getListeners(@NonNull Node.Id id) {
    // An id with no listeners yields an empty list, never null.
    return new ArrayList<>(LISTENERS.getOrDefault(id, Collections.emptySet()));
  }

  @NonNull
  @Override
  public String toString() {
    return "MediaSession{" +
        "networkId='" + networkId + '\'' +
        ", channelId=" + channelId +
        ", nodeId=" + nodeId +
        ", connected=" + connected +
        '}';
  }

  /**
   * Produces one stream of this node. A session gives each handler its sink before starting it.
   */
  public interface StreamHandler {
    void start();

    void stop();

    void onSinkUpdated(@NonNull MediaSink sink);

    /**
     * @return true where adding this handler should stop the earlier one
     */
    boolean shouldClosePreviousStream(StreamHandler previousHandler);

    interface Builder<T extends StreamHandler> {
      @NonNull
      String getSdp();

      @NonNull
      String getChannelName();

      @NonNull
      @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
      T build();
    }
  }

  /**
   * Takes a handler's encoded frames to its stream.
   */
  public interface MediaSink {
    void start();

    void stop();

    /**
     * @param mimeType 0 for video, 1 for audio
     */
    void onDataAvailable(int mimeType, int frameType, int frameDuration, @NonNull ByteBuffer data);
  }

  /**
   * Gives the frames of one remote stream to its listener.
   */
  public interface MediaSource {
    void setListener(@Nullable DataListener listener);

    void start();

    void stop();

    void onStreamDataReceived(@NonNull Frame frame);

    interface DataListener {
      void onFrameAvailable(@NonNull Frame frame);
    }
  }

  /**
   * Told of one remote node's streams as they come and go, and of its abilities.
   */
  interface StreamInfoListener {
    void onStreamUpdated(@NonNull InternalNode node, @NonNull RxStreamInfo streamInfo, @NonNull Stream.State status);

    void onStreamAbilityChanged(@NonNull InternalNode node, int streamType, boolean enabled);
  }

  /**
   * The session's record of one remote node: its streams now, and its video and audio abilities,
   * on by default.
   */
  static final class InternalNode {
    @NonNull
    private final Node.Id id;
    /**
     * Guarded by LOCK, like the session's nodes map.
     */
    private final Set<RxStreamInfo> streams = new LinkedHashSet<>();
    private boolean videoEnabled = true;
    private boolean audioEnabled = true;

    private InternalNode(@NonNull Node.Id id) {
      this.id = id;
    }

    @NonNull
    Set<RxStreamInfo> getStreams() {
      // LOCK is reentrant, so callers that already hold it can call this too; the copy lets them
      // iterate while the live set changes.
      synchronized (LOCK) {
        return new LinkedHashSet<>(streams);
      }
    }

    private void setAbility(int streamType, boolean enabled) {
      switch (streamType) {
        case C.TRACK_TYPE_VIDEO:
          videoEnabled = enabled;
          break;
        case C.TRACK_TYPE_AUDIO:
          audioEnabled = enabled;
          break;
        default:
          // Any other type leaves both flags unchanged.
          throw new IllegalArgumentException("illegal stream type: " + streamType);
      }
    }

    private void tellAbilities(@NonNull StreamInfoListener listener) {
      // Always video first, then audio, one call each with the current flags.
      listener.onStreamAbilityChanged(this, C.TRACK_TYPE_VIDEO, videoEnabled);
      listener.onStreamAbilityChanged(this, C.TRACK_TYPE_AUDIO, audioEnabled);
    }

    @NonNull
    @Override
    public String toString() {
      return "InternalNode{" +
          "id=" + id +
          ", streams=" + streams +
          ", videoEnabled=" + videoEnabled +
          ", audioEnabled=" + audioEnabled +
          '}';
    }
  } // InternalNode
} // MediaSession
