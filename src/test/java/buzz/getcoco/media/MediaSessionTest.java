/*
 * Runs senders and receivers of one channel as MediaSessions in one process, each test on its own
 * channel id. The tests check that FrameHandler frames reach the receiver's data source whole and
 * stop after the sender closes. They check the mic's SDP and ADTS containers, a second mic that
 * does not end the first, and turning the receiver's audio off and back on. They also check
 * recovery after failed microphone reads and rejection of an unsupported sample rate. Audio comes
 * from PacedMicrophone through ShadowAudioRecord into an encoder registered with addEncoder.
 */
package buzz.getcoco.media;

import static buzz.getcoco.media.SessionTestSupport.NETWORK;
import static buzz.getcoco.media.SessionTestSupport.addEncoder;
import static buzz.getcoco.media.SessionTestSupport.awaitStreamThread;
import static buzz.getcoco.media.SessionTestSupport.openNode;
import static buzz.getcoco.media.SessionTestSupport.readContainer;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.media.AudioRecord;
import android.media.MediaFormat;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import buzz.getcoco.media.SessionTestSupport.FrameHandler;
import buzz.getcoco.media.SessionTestSupport.Sessions;
import buzz.getcoco.media.SessionTestSupport.StreamRecorder;
import buzz.getcoco.media.containers.SimpleAudioContainer;
import buzz.getcoco.media.utils.sdp.RtpMapAttribute;
import buzz.getcoco.media.utils.sdp.SessionDescriptionParser;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Two nodes of one channel, in one process.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaSessionTest {
  @Rule
  public final Sessions sessions = new Sessions();

  @Test
  public void joinSendAndLeave() throws Exception {
    final MediaSession sender = sessions.join(1, 1);
    final MediaSession receiver = sessions.join(1, 2);
    // Records node 1, the sender, so "data" should appear as started and then destroyed.
    final StreamRecorder recorder = sessions.record(1, 1);
    final FrameHandler handler = sender.addStreamHandler(FrameHandler.builder("data", "audio", 0));
    // Lets the stream thread create the stream before the receiver is asked for its nodes.
    awaitStreamThread();
    // The receiver lists only the sender, not itself.
    assertEquals(Collections.singleton(new Node(NETWORK, 1, 1)), receiver.getNodes());
    final DataSource source = openNode(receiver);

    // Two frames, each served across two reads, come out whole and in order.
    handler.send(1, new byte[]{1, 2, 3});
    handler.send(1, new byte[]{4, 5});
    // The payload starts at offset 28 of each container, as payload() assumes.
    assertArrayEquals(new byte[]{1, 2, 3}, payload(readContainer(source)));
    assertArrayEquals(new byte[]{4, 5}, payload(readContainer(source)));

    sender.close();
    handler.send(1, new byte[]{6});
    // Once the sender is closed, the frame sent after it never arrives and the read gives 0 bytes.
    assertEquals(0, source.read(new byte[8], 0, 8));
    assertTrue(receiver.getNodes().isEmpty());
    assertEquals(Arrays.asList("STARTED data", "DESTROYED data"), recorder.updates);
    source.close();
  }

  @Test
  public void micSendsAdtsFramesUntilItsLifecycleEnds() throws Exception {
    // Listeners are keyed by Node.Id, so a recorder can be registered before that node joins.
    final StreamRecorder recorder = sessions.record(2, 1);
    final MediaSession sender = sessions.join(2, 1);
    final MediaSession receiver = sessions.join(2, 2);
    final MicStreamHandler mic = addMic(sender);
    // The first STARTED entry is the mic's stream, and its SDP carries the rtpmap.
    final RtpMapAttribute rtpMap = SessionDescriptionParser.parse(recorder.started.get(0).getSdp())
        .mediaDescriptionList.get(0).rtpMapAttribute;
    assertEquals("MP4A-LATM", rtpMap.mediaEncoding);
    assertEquals(16_000, rtpMap.clockRate);
    // This is the third rtpmap field, "/1".
    assertEquals(1, rtpMap.encodingParameters);

    final DataSource source = openNode(receiver);
    final ByteBuffer container = readContainer(source);
    // Each container starts with the signature int at offset 0; readContainer takes its size from
    // offset 4.
    assertEquals(SimpleAudioContainer.SIGNATURE, container.getInt(0));
    // ADTS: sync word, MPEG-4, no CRC; AAC LC, 16 kHz (index 8), one channel; the frame length.
    assertEquals(0xFFF1, container.getShort(28) & 0xFFFF);
    assertEquals(0x60, container.get(30) & 0xFF);
    assertEquals(0x40, container.get(31) & 0xC0);
    // Shifting the int at offset 31 right by 13 and masking with 0x1FFF takes the 13-bit ADTS
    // frame length from header bytes 3 to 5. ADTS counts its own header in that length, so it
    // equals the container length less 28.
    assertEquals(container.limit() - 28, (container.getInt(31) >> 13) & 0x1FFF);

    // A second mic told not to end the first leaves it; the end of the first's lifecycle ends it.
    sender.addStreamHandler(new MicStreamHandler.Builder("mic2").shouldEndPreviousStream(false));
    final TestLifecycle lifecycle = new TestLifecycle();
    mic.bindToLifecycle(lifecycle);
    // destroy sends ON_DESTROY to the observer that bindToLifecycle added, which ends the first
    // mic.
    lifecycle.destroy();
    awaitStreamThread();
    // mic2 started without ending mic, and mic ended only when its lifecycle did.
    assertEquals(Arrays.asList("STARTED mic", "STARTED mic2", "DESTROYED mic"), recorder.updates);
    source.close();
  }

  @Test
  public void audioAbilityStopsAndRestartsTheStream() throws Exception {
    addMic(sessions.join(3, 1));
    final MediaSession receiver = sessions.join(3, 2);
    final Node node = receiver.getNodes().iterator().next();
    final DataSource source = openNode(receiver);
    readContainer(source);

    // With audio off, the loop drains what was already queued until a read gives 0. It fails if
    // 500 reads in a row still return data.
    receiver.setStreamAbility(node, C.TRACK_TYPE_AUDIO, false);
    final byte[] buffer = new byte[1 << 16];
    int drained = 0;
    while (0 < source.read(buffer, 0, buffer.length)) {
      assertTrue("audio goes on", 500 > ++drained);
    }

    // Turning audio back on restarts the stream, so the next container is again an audio
    // container.
    receiver.setStreamAbility(node, C.TRACK_TYPE_AUDIO, true);
    assertEquals(SimpleAudioContainer.SIGNATURE, readContainer(source).getInt(0));
    source.close();
  }

  @Test
  public void micGoesOnAfterAFailedRead() throws Exception {
    // The first microphone read fails, yet a container still arrives.
    addMic(sessions.join(8, 1), 1);
    final DataSource source = openNode(sessions.join(8, 2));
    assertEquals(SimpleAudioContainer.SIGNATURE, readContainer(source).getInt(0));
    source.close();
  }

  @Test
  public void micRejectsARateOutsideTheAdtsTable() {
    // 44000 Hz is not one of the ADTS sampling frequencies, unlike 44100.
    assertThrows(IllegalArgumentException.class, () -> new MicStreamHandler(44_000, true));
  }

  /**
   * Adds a mic on the stand-in encoder and microphone, and waits until its stream is created.
   */
  @NonNull
  private static MicStreamHandler addMic(@NonNull MediaSession sender) throws InterruptedException {
    return addMic(sender, 0);
  }

  /**
   * @param failedReads how many reads fail, as a dead microphone's do, before the first with sound
   */
  @NonNull
  private static MicStreamHandler addMic(@NonNull MediaSession sender, int failedReads) throws InterruptedException {
    // The encoder and microphone are in place before the handler is added, so the stream is built
    // on them.
    addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC);
    ShadowAudioRecord.setSource(new PacedMicrophone(failedReads));
    final MicStreamHandler mic = sender.addStreamHandler(new MicStreamHandler.Builder("mic"));
    awaitStreamThread();
    return mic;
  }

  @NonNull
  private static byte[] payload(@NonNull ByteBuffer container) {
    // Copies from offset 28, past the container header, to the end of the data.
    return Arrays.copyOfRange(container.array(), 28, container.limit());
  }

  /**
   * Gives silence at the pace of a real microphone, 20 ms a read.
   */
  private static final class PacedMicrophone implements ShadowAudioRecord.AudioRecordSource {
    private int failedReads;

    PacedMicrophone(int failedReads) {
      this.failedReads = failedReads;
    }

    @Override
    public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
      // Post-decrement: with failedReads at 1 the first call fails and every later call succeeds,
      // since the count only keeps falling.
      if (0 < failedReads--) {
        return AudioRecord.ERROR_DEAD_OBJECT;
      }
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        // Restores the interrupt flag so the reading thread can still see it after this read.
        Thread.currentThread().interrupt();
      }
      // At most 640 zero bytes, fewer when less is asked for.
      final int size = Math.min(640, sizeInBytes);
      buffer.put(new byte[size]);
      return size;
    }
  }

  /**
   * A lifecycle that the test ends.
   */
  private static final class TestLifecycle extends Lifecycle implements LifecycleOwner {
    /**
     * Kept in the order added; destroy notifies them in that order.
     */
    private final List<LifecycleObserver> observers = new ArrayList<>();

    @Override
    public void addObserver(@NonNull LifecycleObserver observer) {
      observers.add(observer);
    }

    @Override
    public void removeObserver(@NonNull LifecycleObserver observer) {
      observers.remove(observer);
    }

    @NonNull
    @Override
    public State getCurrentState() {
      // Always RESUMED; only destroy signals an end.
      return State.RESUMED;
    }

    @NonNull
    @Override
    public Lifecycle getLifecycle() {
      return this;
    }

    /**
     * Casts each observer, so every observer added must be a LifecycleEventObserver.
     */
    void destroy() {
      for (LifecycleObserver observer : observers) {
        ((LifecycleEventObserver) observer).onStateChanged(this, Event.ON_DESTROY);
      }
    }
  }
}
