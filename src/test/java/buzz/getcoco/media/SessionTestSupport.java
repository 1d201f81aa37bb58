/*
 * Helpers for the session tests. addEncoder registers a ShadowMediaCodec encoder that copies input
 * to output and keeps its configured format. awaitStreamThread posts an empty start to the stream
 * thread and waits for it. openNode and readContainer open a receiver's data source and read one
 * container by the size in its 8-byte header. Sessions closes sessions and removes listeners after
 * each test, and StreamRecorder logs stream updates. FrameHandler and its builder let a test send
 * raw frames under an SDP it chooses, and RecordingOutput and RecordingTrack keep what an
 * extractor emits.
 */
package buzz.getcoco.media;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.media.MediaFormat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import buzz.getcoco.media.utils.sdp.MediaDescription;
import buzz.getcoco.media.utils.sdp.SessionDescription;
import buzz.getcoco.media.utils.sdp.SessionDescriptionParser;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.extractor.ExtractorOutput;
import com.google.android.exoplayer2.extractor.SeekMap;
import com.google.android.exoplayer2.extractor.TrackOutput;
import com.google.android.exoplayer2.upstream.DataReader;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.util.ParsableByteArray;

import org.junit.rules.ExternalResource;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * What the session tests share: a stand-in encoder, a wait on the streams' thread, a listener
 * that records one node's streams, and a handler that an app might write.
 */
final class SessionTestSupport {
  static final String NETWORK = "net:work";

  private SessionTestSupport() {
  }

  /**
   * Registers an encoder that copies its input to its output, and keeps the format it is given.
   */
  @NonNull
  static AtomicReference<MediaFormat> addEncoder(@NonNull String mimeType) {
    final AtomicReference<MediaFormat> configured = new AtomicReference<>();
    ShadowMediaCodec.addEncoder(mimeType, new ShadowMediaCodec.CodecConfig(8192, 8192,
        new ShadowMediaCodec.CodecConfig.Codec() {
          @Override
          public void process(ByteBuffer in, ByteBuffer out) {
            out.put(in);
          }

          @Override
          public void onConfigured(MediaFormat format, android.view.Surface surface,
                                   android.media.MediaCrypto crypto, int flags) {
            // Keeps the format from the latest configure; the caller reads it through the returned
            // reference.
            configured.set(format);
          }
        }));
    return configured;
  }

  /**
   * Waits until the streams' one thread has handled all that was posted to it before.
   */
  static void awaitStreamThread() throws InterruptedException {
    final CountDownLatch ran = new CountDownLatch(1);
    // Posts the start like any handler would. Its countDown runs only after everything posted
    // earlier has run on that thread.
    new RetryingStreamHandler<RxStream>(null, stream -> {}) {
      @Override
      protected void startStream() {
        ran.countDown();
      }

      @Override
      protected void stopStream() {
      }
    }.postStart();
    // Fails the test if the thread has not reached this start within 5 seconds.
    assertTrue(ran.await(5, TimeUnit.SECONDS));
  }

  /**
   * Opens a data source on the one node that the receiver knows, and waits until it receives.
   */
  @NonNull
  static DataSource openNode(@NonNull MediaSession receiver) throws Exception {
    // Takes the first node, so the receiver should know exactly one.
    final Node node = receiver.getNodes().iterator().next();
    final DataSource source = node.getDataSourceFactory().createDataSource();
    source.open(new DataSpec(node.getId().toUri()));
    // Lets the open take effect on the stream thread before the test reads.
    awaitStreamThread();
    return source;
  }

  /**
   * Reads one container, the header and then the rest in a second read.
   */
  @NonNull
  static ByteBuffer readContainer(@NonNull DataSource source) throws IOException {
    final byte[] header = new byte[8];
    readFully(source, header, 0, 8);
    // The size at offset 4 counts every byte after the first int. A container with 3 payload bytes
    // at offset 28 has size 27 and 31 bytes in all.
    final int size = ByteBuffer.wrap(header).getInt(4);
    final byte[] container = new byte[4 + size];
    // The header is copied in too, so offsets in the returned buffer count from the signature, as
    // getInt(0) and get(28) in the tests expect.
    System.arraycopy(header, 0, container, 0, 8);
    readFully(source, container, 8, container.length - 8);
    return ByteBuffer.wrap(container);
  }

  private static void readFully(@NonNull DataSource source, byte[] target, int offset, int length)
      throws IOException {
    // A read of 0 makes no progress, so the loop keeps trying until 5 seconds have passed.
    final long deadline = System.currentTimeMillis() + 5000;
    while (0 < length) {
      if (System.currentTimeMillis() > deadline) {
        fail("no data");
      }
      final int read = source.read(target, offset, length);
      offset += read;
      length -= read;
    }
  }

  /**
   * The sessions and recorders of one test, closed and unregistered after it.
   */
  static final class Sessions extends ExternalResource {
    private final List<MediaSession> sessions = new ArrayList<>();
    /**
     * Keyed by node id; recording the same node twice keeps only the later recorder here.
     */
    private final Map<Node.Id, StreamRecorder> recorders = new HashMap<>();

    @NonNull
    MediaSession join(int channelId, long nodeId) {
      final MediaSession session = new MediaSession(NETWORK, channelId, nodeId);
      sessions.add(session);
      return session;
    }

    @NonNull
    StreamRecorder record(int channelId, long nodeId) {
      final Node.Id id = new Node.Id(NETWORK, channelId, nodeId);
      final StreamRecorder recorder = new StreamRecorder();
      MediaSession.addStreamInfoListener(id, recorder);
      recorders.put(id, recorder);
      return recorder;
    }

    @Override
    protected void after() {
      // The listeners are registered on MediaSession itself, not on one session, so they would
      // outlive the test unless removed here.
      recorders.forEach(MediaSession::removeStreamInfoListener);
      sessions.forEach(MediaSession::close);
    }
  }

  /**
   * Records the streams of one node as they start and end, as "STARTED channel".
   */
  static final class StreamRecorder implements MediaSession.StreamInfoListener {
    final List<String> updates = Collections.synchronizedList(new ArrayList<>());
    final List<RxStreamInfo> started = Collections.synchronizedList(new ArrayList<>());

    @Override
    public void onStreamUpdated(@NonNull MediaSession.InternalNode node, @NonNull RxStreamInfo streamInfo,
                                @NonNull Stream.State status) {
      // Gives entries such as "STARTED data" or "DESTROYED mic".
      updates.add(status + " " + streamInfo.channelName);
      if (Stream.State.STARTED == status) {
        started.add(streamInfo);
      }
    }

    @Override
    public void onStreamAbilityChanged(@NonNull MediaSession.InternalNode node, int streamType, boolean enabled) {
    }
  }

  /**
   * A handler of an app's own on DefaultStreamHandler: it sends what it is given.
   */
  static final class FrameHandler extends DefaultStreamHandler {
    void send(int mimeType, @NonNull byte[] payload) {
      // Sends the caller's array wrapped, not copied, with both middle arguments 0.
      onDataAvailable(mimeType, 0, 0, ByteBuffer.wrap(payload));
    }

    @Override
    public boolean shouldClosePreviousStream(MediaSession.StreamHandler previousHandler) {
      // Earlier streams stay open, which lets PlaybackTest run two video streams and an audio
      // stream at once.
      return false;
    }

    @NonNull
    static MediaSession.StreamHandler.Builder<FrameHandler> builder(@NonNull String channelName,
                                                                    @NonNull String mediaType, int bitrate) {
      return new MediaSession.StreamHandler.Builder<FrameHandler>() {
        @NonNull
        @Override
        public String getSdp() {
          try {
            // One section of the given type on port 0, RTP/AVP, payload type 96. A bitrate of 0
            // writes no b= line.
            return SessionDescriptionParser.unParse(new SessionDescription.Builder()
                .setOrigin("test 0 0 IN IP4 0.0.0.0")
                .setSessionName("test")
                .setTiming("0 0")
                .addMediaDescription(new MediaDescription.Builder(mediaType, 0, "RTP/AVP", 96)
                    .setBitrate(bitrate)
                    .build())
                .build());
          } catch (ParserException e) {
            // unParse throws only for a null value or a line break, which these fixed values never
            // have, so this is unchecked.
            throw new IllegalStateException(e);
          }
        }

        @NonNull
        @Override
        public String getChannelName() {
          return channelName;
        }

        @NonNull
        @Override
        public FrameHandler build() {
          return new FrameHandler();
        }
      };
    }
  }

  /**
   * Keeps what an extractor gives each track, by track type.
   */
  static final class RecordingOutput implements ExtractorOutput {
    final Map<Integer, RecordingTrack> tracks = new HashMap<>();

    @NonNull
    @Override
    public TrackOutput track(int id, int type) {
      final RecordingTrack track = new RecordingTrack();
      // Keyed by track type with the id ignored, so a second track of the same type replaces the
      // first.
      tracks.put(type, track);
      return track;
    }

    @Override
    public void endTracks() {
    }

    @Override
    public void seekMap(@NonNull SeekMap seekMap) {
    }
  }

  /**
   * Keeps the last format, one time and one flag set per sample, and the total bytes of sample
   * data.
   */
  static final class RecordingTrack implements TrackOutput {
    final List<Long> timesUs = new ArrayList<>();
    final List<Integer> flags = new ArrayList<>();
    Format format;
    int bytes;

    @Override
    public void format(@NonNull Format format) {
      this.format = format;
    }

    @Override
    public int sampleData(@NonNull DataReader input, int length, boolean allowEndOfInput, int sampleDataPart) {
      // Only the ParsableByteArray form is supported; an extractor that calls this one fails the
      // test.
      throw new UnsupportedOperationException();
    }

    @Override
    public void sampleData(@NonNull ParsableByteArray data, int length, int sampleDataPart) {
      // Skips the bytes so the array's position advances as if they were read, and adds them to
      // the total.
      data.skipBytes(length);
      bytes += length;
    }

    @Override
    public void sampleMetadata(long timeUs, int flags, int size, int offset, @Nullable CryptoData cryptoData) {
      // timesUs and flags grow together, one entry per sample, so index 0 of each is the first
      // sample.
      timesUs.add(timeUs);
      this.flags.add(flags);
    }
  }
}
