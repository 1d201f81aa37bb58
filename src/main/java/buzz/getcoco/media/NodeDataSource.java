/*
 * Feeds live audio and video frames from a node's receive streams to ExoPlayer as one byte stream.
 * open() registers this object as the stream-info listener for the node named by the URI. The
 * stream callbacks then attach at most one video and one audio stream, each wrapped in a
 * RetryingMediaSource whose data listener writes every received frame, with a header, into a
 * pooled buffer and queues it. read() drains that queue one frame at a time, keeping a partly read
 * frame for the next call and returning finished frames to the pool. close() stops both sources
 * and unregisters the listener.
 */
package buzz.getcoco.media;

import android.net.Uri;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pools;

import buzz.getcoco.media.containers.SimpleAudioContainer;
import buzz.getcoco.media.containers.SimpleVideoContainer;
import buzz.getcoco.media.utils.sdp.MediaDescription;
import buzz.getcoco.media.utils.sdp.SessionDescription;
import buzz.getcoco.media.utils.sdp.SessionDescriptionParser;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.upstream.BaseDataSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.util.ParsableByteArray;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class NodeDataSource extends BaseDataSource implements MediaSession.StreamInfoListener {

    private static final String TAG = "NodeDataSource";
    private static final boolean DEBUGGABLE = false;

    /**
     * Counts every ParsableFrame ever constructed, not the frames in use, so the count only grows
     * while frames are allocated beyond the pool.
     */
    final private AtomicInteger frameIdGenerator = new AtomicInteger(0);

    /**
     * Keeps up to MAX_FRAME_COUNT_ALLOWED (10) spare frames; acquire() returns null when it is
     * empty and getFrame then allocates a new one.
     */
    final private Pools.Pool<ParsableFrame> framePool =
            new Pools.SynchronizedPool<ParsableFrame>(ParsableFrame.MAX_FRAME_COUNT_ALLOWED);
    /**
     * Unbounded queue filled by the data listeners on the stream callback threads and drained by
     * read(), so a slow reader lets frames pile up here.
     */
    final private LinkedBlockingQueue<ParsableFrame> frameQueue = new LinkedBlockingQueue<>();

    @Nullable private Node.Id nodeId;
    /**
     * Frame that the previous read() did not fully consume; it is served before anything new is
     * taken from the queue.
     */
    @Nullable private ParsableFrame lastFrame;
    @Nullable private RetryingMediaSource audioSource;
    @Nullable private RetryingMediaSource videoSource;

    /**
     * Set by onStreamAbilityChanged; onStreamUpdated attaches a stream of a kind only while that
     * kind's flag is true.
     */
    private boolean videoEnabled, audioEnabled;
    private final MediaSession.MediaSource.DataListener videoListener;
    private final MediaSession.MediaSource.DataListener audioListener;

    public final static class Factory implements DataSource.Factory {

        Factory() {

        }

        @Override
        @NonNull
        public NodeDataSource createDataSource() {
            return new NodeDataSource();
        }
    }

    private NodeDataSource() {

        super(true);

        // Writes one record in big-endian order (the ByteBuffer default): 4-byte signature, 4-byte
        // length, 8-byte pts, 8-byte duration, 4-byte mime type, then the payload. The length
        // counts itself and everything after it, so a 100-byte payload gives a 128-byte record
        // whose length field holds 124.
        videoListener = frame -> {

            // 28 is the fixed header size, 4 + 4 + 8 + 8 + 4, so the buffer is sized exactly to
            // the record.
            final ParsableFrame videoFrame =
                    getFrame(28 + frame.getData().remaining());
            final ParsableByteArray pbaData = videoFrame.getFrameData();
            final ByteBuffer bbData = videoFrame.getByteBufferWrapper();
            // Both views share one array and start at 0, so what the ByteBuffer writes is exactly
            // what read() later pulls out of the ParsableByteArray.
            assert 0 == pbaData.getPosition();
            assert 0 == bbData.position();
            bbData.putInt(SimpleVideoContainer.SIGNATURE);
            bbData.putInt(Long.BYTES + Long.BYTES + Integer.BYTES + Integer.BYTES + frame.getData().remaining());
            bbData.putLong(frame.getFramePts());
            bbData.putLong(frame.getFrameDuration());
            bbData.putInt(frame.getMimeType());
            // Copies the payload and advances the source buffer to its limit; the sizes above were
            // taken from remaining() before this.
            bbData.put(frame.getData());
            // The frame is queued only after it is fully written, so read() never sees a
            // half-built record.
            frameQueue.add(videoFrame);
        };

        // Same record layout as the video listener; only the signature differs.
        audioListener = frame -> {

            final ParsableFrame audioFrame =
                    getFrame(28 + frame.getData().remaining());
            final ParsableByteArray pbaData = audioFrame.getFrameData();
            final ByteBuffer bbData = audioFrame.getByteBufferWrapper();
            assert 0 == pbaData.getPosition();
            assert 0 == bbData.position();
            bbData.putInt(SimpleAudioContainer.SIGNATURE);
            bbData.putInt(Long.BYTES + Long.BYTES + Integer.BYTES + Integer.BYTES + frame.getData().remaining());
            bbData.putLong(frame.getFramePts());
            bbData.putLong(frame.getFrameDuration());
            bbData.putInt(frame.getMimeType());
            bbData.put(frame.getData());
            frameQueue.add(audioFrame);
        };

        audioSource = null;
        videoSource = null;
    }

    /**
     * Returns C.TRACK_TYPE_VIDEO or C.TRACK_TYPE_AUDIO only when the SDP parses and holds exactly
     * one media description of type "video" or "audio". Any other case returns 0, which matches
     * neither check in onStreamUpdated.
     */
    private int getStreamType(@NonNull final RxStreamInfo stream) {

        final String sdpString = stream.getSdp();
        SessionDescription sdp;
        try {
            sdp = SessionDescriptionParser.parse(sdpString);
        } catch (ParserException pe) {
            sdp = null;
            Log.d(TAG, "getStreamType: error", pe);
        }
        if (null == sdp || 1 != sdp.mediaDescriptionList.size()) {
            Log.d(TAG, "getStreamType: illegal sdp: " + sdp);
            return 0;
        }

        final MediaDescription mediaDescription = sdp.mediaDescriptionList.get(0);
        Log.d(TAG, "getStreamType: mediaDescription: " + mediaDescription);
        switch (mediaDescription.mediaType) {
            case "video":
                return C.TRACK_TYPE_VIDEO;
            case "audio":
                return C.TRACK_TYPE_AUDIO;
        }

        Log.d(TAG, "getStreamType: unknown type: " + mediaDescription.mediaType);
        return 0;
    } // getStreamType

    /**
     * Picks, among streams whose SDP parses to exactly one media description of the wanted type,
     * the one with the highest bitrate. It returns null when none qualify. For example, video
     * streams at 500 and 2000 plus an audio stream give the 2000 one for a video request. A tie is
     * decided by the set's iteration order.
     */
    @Nullable
    private RxStreamInfo getOptimalStream(int streamType, Set<RxStreamInfo> streams) {

        // The switch below also throws for any other value, so the check holds even with
        // assertions disabled.
        assert C.TRACK_TYPE_VIDEO == streamType || C.TRACK_TYPE_AUDIO == streamType;
        final String mediaType;
        switch (streamType) {
            case C.TRACK_TYPE_AUDIO:
                mediaType = "audio";
                break;
            case C.TRACK_TYPE_VIDEO:
                mediaType = "video";
                break;
            default:
                throw new IllegalArgumentException("illegal stream type: " + streamType);
        }

        // Unparseable SDPs stay in the pipeline as null and are dropped by the first filter,
        // before the media description is read.
        final RxStreamInfo optimalStream = streams.stream()
                .map(stream -> {
                    SessionDescription sdp = null;
                    try {
                        sdp = SessionDescriptionParser.parse(stream.getSdp());
                    } catch (ParserException e) {
                        Log.d(TAG, "getOptimalStream: stream parsing failed on: " + stream.getSdp());
                    }
                    return new Pair<>(stream, sdp);
                })
                .filter(sdpStreamPair -> {
                    SessionDescription sdp = sdpStreamPair.second;
                    return !(null == sdp || 1 != sdp.mediaDescriptionList.size());
                })
                .map(sdpStreamPair -> {
                    final RxStreamInfo stream = sdpStreamPair.first;
                    final SessionDescription sdp = sdpStreamPair.second;
                    final MediaDescription md = sdp.mediaDescriptionList.get(0);
                    return new Pair<RxStreamInfo, MediaDescription>(stream, md);
                })
                .filter(streamMediaDescriptionPair -> {
                    final MediaDescription md = streamMediaDescriptionPair.second;
                    return mediaType.equals(md.mediaType);
                })
                .max((a, b) -> {
                    final MediaDescription ma = a.second;
                    final MediaDescription mb = b.second;
                    return Integer.compare(ma.bitrate, mb.bitrate);
                })
                .map(pair -> pair.first)
                .orElse(null);
        Log.d(TAG, "getOptimalStream: chose: " + optimalStream + ", for" + streamType + ", out of: " + streams);
        return optimalStream;
    } // getOptimalStream

    /**
     * DESTROYED releases whichever source uses that stream. Any other state attaches the stream
     * only if its kind is enabled and no stream of that kind is attached. The first qualifying
     * stream therefore wins here, not the highest-bitrate one.
     */
    @Override
    public void onStreamUpdated(
            @NonNull final MediaSession.InternalNode node,
            @NonNull final RxStreamInfo streamInfo,
            @NonNull final Stream.State status) {

        // Stream destroyed ?
        if (Stream.State.DESTROYED == status) {
            unsetStream(streamInfo);
            return;
        }

        // Or newly added ?
        final int streamType = getStreamType(streamInfo);

        Log.d(TAG, "onStreamUpdated: streamType: " + streamType);
        Log.d(TAG, "onStreamUpdated: videoEnabled: " + videoEnabled);
        Log.d(TAG, "onStreamUpdated: audioEnabled: " + audioEnabled);

        if (videoEnabled && isVideoStreamUnset() && C.TRACK_TYPE_VIDEO == streamType) {
            setVideoStream(streamInfo);
        }

        if (audioEnabled && isAudioStreamUnset() && C.TRACK_TYPE_AUDIO == streamType) {
            setAudioStream(streamInfo);
        }

    } // onStreamUpdated

    /**
     * Enabling picks the best-bitrate stream among the node's current streams; disabling passes
     * null, which stops and drops the current source. Any other stream type throws.
     */
    @Override
    public void onStreamAbilityChanged(@NonNull MediaSession.InternalNode node, int streamType, boolean enabled) {

        Log.d(TAG, "onStreamAbilityChanged: node: " + node + ", streamType: " + streamType + ", enabled: " + enabled);
        if (C.TRACK_TYPE_VIDEO == streamType) {

            videoEnabled = enabled;
            // If no stream matches yet, the source stays empty with the flag set, so a later
            // onStreamUpdated can fill it.
            setVideoStream(enabled ? getOptimalStream(streamType, node.getStreams()) : null);

        } else if (C.TRACK_TYPE_AUDIO == streamType) {

            audioEnabled = enabled;
            setAudioStream(enabled ? getOptimalStream(streamType, node.getStreams()) : null);

        } else {

            throw new IllegalArgumentException("illegal stream type: " + streamType);
        }
    }

    @Nullable
    private RxStreamInfo getVideoStream() {
        return null == videoSource ? null : videoSource.getStreamInfo();
    }

    @Nullable
    private RxStreamInfo getAudioStream() {
        return null == audioSource ? null : audioSource.getStreamInfo();
    }

    /**
     * Matches the stream with equals(), while setVideoStream and setAudioStream skip only when the
     * same reference is already attached.
     */
    private void unsetStream(@NonNull final RxStreamInfo stream) {

        if (Objects.equals(stream, getVideoStream())) {

            Log.d(TAG, "unsetStream: stopping video stream");
            if (null != videoSource)
                videoSource.stop();
            // Clearing the field makes isVideoStreamUnset() true, so a later onStreamUpdated can
            // attach a replacement.
            videoSource = null;
        }

        if (Objects.equals(stream, getAudioStream())) {
            Log.d(TAG, "unsetStream: stopping audio stream");
            if (null != audioSource)
                audioSource.stop();
            audioSource = null;
        }

    }

    /**
     * Returns early when this exact instance is already attached, so a repeated call does not
     * restart it. Otherwise it stops the old source, builds a new one that feeds videoListener and
     * has a no-op destroyed listener, and starts it. Passing null only detaches.
     */
    public synchronized void setVideoStream(@Nullable final RxStreamInfo videoStream) {

        Log.d(TAG, "setVideoStream: using stream: " + videoStream);
        if (getVideoStream() == videoStream) {
            Log.d(TAG, "setVideoStream: already using same stream");
            return;
        }

        if (null != videoSource)
            videoSource.stop();

        if (null == videoStream) {
            videoSource = null;
        } else {
            videoSource = new RetryingMediaSource(videoStream,
                    stream -> {},
                    videoListener);
        }

        if (null != videoSource)
            videoSource.start();
    }

    /**
     * Audio counterpart of setVideoStream, with the same reference check, stop-then-replace order
     * and null meaning detach.
     */
    public synchronized void setAudioStream(@Nullable final RxStreamInfo audioStream) {

        Log.d(TAG, "setAudioStream: using stream: " + audioStream);
        if (getAudioStream() == audioStream) {
            Log.d(TAG, "setAudioStream: already using same stream");
            return;
        }

        if (null != audioSource)
            audioSource.stop();

        if (null == audioStream) {
            audioSource = null;
        } else {
            audioSource = new RetryingMediaSource(audioStream,
                    stream -> {},
                    audioListener);
        }

        if (null != audioSource)
            audioSource.start();
    }

    public boolean isVideoStreamUnset() {
        return null == getVideoStream();
    }

    public boolean isAudioStreamUnset() {
        return null == getAudioStream();
    }

    /**
     * Resets per-open state, takes the node id from the URI and subscribes to that node's stream
     * updates; streams get attached later through the callbacks. The source fields are dropped
     * without stop(), because close() is where sources are stopped.
     */
    @Override
    public long open(@NonNull final DataSpec dataSpec) {

        Log.d(TAG, "open: dataSpec: " + dataSpec);

        transferInitializing(dataSpec);

        // Frames left from an earlier open are not served.
        lastFrame = null;
        frameQueue.clear();

        nodeId = Node.Id.fromUri(dataSpec.uri);
        videoSource = null;
        audioSource = null;

        // From here on, onStreamUpdated and onStreamAbilityChanged may run and attach sources that
        // start filling frameQueue.
        MediaSession.addStreamInfoListener(nodeId, this);

        transferStarted(dataSpec);

        // A live feed has no known length.
        return C.LENGTH_UNSET;
    }

    /**
     * Null before open() and after close().
     */
    public Uri getUri() {
        return null == nodeId ? null : nodeId.toUri();
    }

    /**
     * Stops both sources but leaves the fields and the queue as they are; the next open() resets
     * them.
     */
    @Override
    public void close() {

        Log.d(TAG, "close: closing streams");

        Log.d(TAG, "close: audioSource: " + audioSource);
        Log.d(TAG, "close: videoSource: " + videoSource);

        if (null != audioSource)
            audioSource.stop();

        if (null != videoSource)
            videoSource.stop();

        // An opened source has a nodeId, and its transfer ends here.
        if (null != nodeId) {
            MediaSession.removeStreamInfoListener(nodeId, this);
            // Pairs with transferStarted in open(); it is skipped when no open() preceded, since
            // nodeId is then null.
            transferEnded();
        } else {
            Log.w(TAG, "close: error: nodeId = null");
        }
        nodeId = null;

    }

    /**
     * Copies from one frame only per call, never spanning two. For example, with a 128-byte frame
     * and length 100, it returns 100 and keeps the frame in lastFrame. The next call returns the
     * remaining 28 and releases the frame to the pool. A frame is taken from the queue only when
     * lastFrame is null, waiting up to one second.
     */
    @Override
    public int read(@NonNull byte[] target, int offset, int length) throws IOException {

        Log.d(TAG, "read: started");
        ParsableFrame frame;
        if (null == (frame = lastFrame)) {
            Log.d(TAG, "read: getting new frame");
            try {
                frame = frameQueue.poll(1, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Log.d(TAG, "read: error", e);
                // An interrupt during the wait is reported to the caller as an IOException.
                throw new IOException(e);
            }
            if (null == frame) {
                Log.d(TAG, "read: source is slow ?");
                // When no frame arrives within one second, it returns 0 bytes instead of waiting
                // longer.
                return 0;
            }
        } else {
            Log.d(TAG, "read: using last frame");
        }

        final int frameDataLength = frame.getFrameData().bytesLeft();
        final int readLength = Math.min(length, frameDataLength);

        Log.d(TAG, "read: readLength: " + readLength);
        Log.d(TAG, "read: requestLength: " + length + ", data.remaining(): " + frameDataLength);

        frame.getFrameData().readBytes(target, offset, readLength);
        final boolean hasRemaining = 0 < frame.getFrameData().bytesLeft();
        // Keeping the frame only while bytes remain means a fully read frame can never be served
        // twice.
        lastFrame = hasRemaining ? frame : null;

        // Reports the bytes to BaseDataSource's transfer listeners; open() passed true to the
        // constructor, so the transfer is marked as network.
        bytesTransferred(readLength);

        if (!hasRemaining) {
            Log.d(TAG, "read: releasing frame");
            // Released only after bytesTransferred, once nothing refers to it; lastFrame is
            // already null at this point.
            releaseFrame(frame);
        }

        Log.d(TAG, "read: completed, length: " + readLength);
        return readLength;
    }

    /**
     * Reuses a pooled frame when one is available, otherwise allocates one; resize() then rewinds
     * both views and sets their limit to size.
     */
    @NonNull
    private ParsableFrame getFrame(int size) {
        ParsableFrame frame = framePool.acquire();
        if (null == frame) {
            frame = new ParsableFrame();
        }
        frame.resize(size);
        return frame;
    }

    private void releaseFrame(@NonNull final ParsableFrame frame) {
        // The pool keeps at most 10 frames; when it is full the frame is not stored and is left to
        // the garbage collector.
        framePool.release(frame);
    }

    /**
     * Pairs a ParsableByteArray for reading with a ByteBuffer for writing over the same byte
     * array. resize() keeps both pointing at one array.
     */
    private final class ParsableFrame {

        /**
         * Used both as the pool size and as the id above which construction logs a backpressure
         * warning.
         */
        private final static int MAX_FRAME_COUNT_ALLOWED = 10;

        private final int id;
        private final ParsableByteArray data;
        private ByteBuffer wrapper;

        private ParsableFrame() {
            this.data = new ParsableByteArray();
            this.wrapper = ByteBuffer.wrap(data.getData());
            this.id = frameIdGenerator.incrementAndGet();

            // Pooled frames are reused, so ids above 10 mean more frames were built than the pool
            // can hold, that is, producers are running ahead of read().
            if (MAX_FRAME_COUNT_ALLOWED < id)
                Log.w(TAG, "ParsableFrame: backpressure, id: " + id);

        }

        /**
         * When the capacity is too small, it allocates an exact-size array and rewraps both views.
         * Otherwise it keeps the array and sets both views to position 0 and limit size. With
         * capacity 200, size 128 reuses the array with limit 128, while size 300 allocates a new
         * 300-byte array. A new frame starts with capacity 0, so its first resize always
         * allocates.
         */
        public void resize(int size) {

            final ParsableByteArray pbaData = this.data;
            final int capacity = pbaData.capacity();
            Log.d(TAG, "resize: from: " + capacity + ", to: " + size);
            if (capacity < size) {
                byte[] data = new byte[size];
                wrapper = ByteBuffer.wrap(data);
                pbaData.reset(data);
            } else {
                wrapper.position(0);
                wrapper.limit(size);
                pbaData.reset(size);
            }
        }

        @NonNull
        public ParsableByteArray getFrameData() {
            return data;
        }

        @NonNull
        public ByteBuffer getByteBufferWrapper() {
            return wrapper;
        }

        @Override
        @NonNull
        public String toString() {
            return "ParsableFrame{" +
                    "id=" + id +
                    ", data=" + data +
                    ", wrapper=" + wrapper +
                    '}';
        }
    } // ParsableFrame
} // NodeDataSource
