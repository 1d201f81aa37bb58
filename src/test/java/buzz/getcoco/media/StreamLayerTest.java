/*
 * Exercises RetryingStreamHandler and RetryingMediaSource. The first two tests drive a
 * CountingHandler whose startStream fails a set number of times, post starts and stops, and time
 * the outcome against RETRY_DELAY_MS. The third test joins sessions through the Sessions rule and
 * opens a FrameHandler stream on one of them. It attaches a RetryingMediaSource to each started
 * stream the recorder saw, then checks that one sent frame reaches both, whole and in separate
 * buffers.
 */
package buzz.getcoco.media;

import static buzz.getcoco.media.SessionTestSupport.awaitStreamThread;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import buzz.getcoco.media.SessionTestSupport.FrameHandler;
import buzz.getcoco.media.SessionTestSupport.Sessions;
import buzz.getcoco.media.SessionTestSupport.StreamRecorder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The stream layer: retrying a start, and a frame on its way to two receivers.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamLayerTest {
  @Rule
  public final Sessions sessions = new Sessions();


  @Test
  public void startIsRetriedUntilItSucceeds() throws Exception {
    final CountingHandler handler = new CountingHandler(2);
    // The second postStart must not begin a second round of attempts, because the count below
    // allows exactly three starts.
    handler.postStart();
    handler.postStart();
    // Polls for up to five retry delays, which is room for two failed attempts and the retry that
    // succeeds.
    final long deadline = System.currentTimeMillis() + 5 * RetryingStreamHandler.RETRY_DELAY_MS;
    while (3 > handler.starts.get() && System.currentTimeMillis() < deadline) {
      Thread.sleep(10);
    }
    // Waiting two more delays after the third start lets any further, unwanted retry show up as a
    // fourth start.
    Thread.sleep(2 * RetryingStreamHandler.RETRY_DELAY_MS);
    assertEquals("two failures, one success, no more", 3, handler.starts.get());

    handler.postStop();
    // Stopping twice must give a single stopStream call, since the stream was started once.
    handler.postStop();
    awaitStreamThread();
    assertEquals(1, handler.stops.get());
  }

  @Test
  public void stopEndsTheRetries() throws Exception {
    // With Integer.MAX_VALUE failures every start throws, so only the stop can end the retries.
    final CountingHandler handler = new CountingHandler(Integer.MAX_VALUE);
    handler.postStart();
    awaitStreamThread();
    handler.postStop();
    awaitStreamThread();
    // The snapshot is taken after the stop has run, so any retry still scheduled would raise the
    // count during the following sleep.
    final int startsAtStop = handler.starts.get();
    Thread.sleep(2 * RetryingStreamHandler.RETRY_DELAY_MS);
    assertEquals(startsAtStop, handler.starts.get());
    assertEquals("a stream never started is not stopped", 0, handler.stops.get());
  }

  @Test
  public void aFrameReachesTwoReceiversIntact() throws Exception {
    final MediaSession sender = sessions.join(6, 1);
    final StreamRecorder recorder = sessions.record(6, 1);
    sessions.join(6, 2);
    sessions.join(6, 3);
    final FrameHandler handler = sender.addStreamHandler(FrameHandler.builder("data", "video", 0));
    awaitStreamThread();
    assertEquals(2, recorder.started.size());
    // A synchronized list, so adds from whatever thread the sources deliver on are not lost.
    final List<Frame> frames = Collections.synchronizedList(new ArrayList<>());
    for (RxStreamInfo info : recorder.started) {
      // Each source gets a no-op for its first callback and frames::add for its frames, and is
      // started right away.
      new RetryingMediaSource(info, stream -> {}, frames::add).start();
    }
    awaitStreamThread();

    handler.send(0, new byte[]{7, 8, 9});
    // The count is checked right after send, with no waiting, so delivery to both sources must
    // finish within the send call.
    assertEquals(2, frames.size());
    // Distinct backing arrays show that each receiver got its own copy of the bytes.
    assertNotSame(frames.get(0).getData().array(), frames.get(1).getData().array());
    for (Frame frame : frames) {
      assertEquals(0, frame.getMimeType());
      assertTrue(0 < frame.getFramePts());
      // Copying through remaining() and get() takes only the buffer's readable part, so the
      // comparison holds even if the payload sits at an offset in a larger array.
      final byte[] payload = new byte[frame.getData().remaining()];
      frame.getData().get(payload);
      assertArrayEquals(new byte[]{7, 8, 9}, payload);
    }
  }

  /**
   * Fails its first starts, then succeeds; counts the starts and stops it is asked for.
   */
  private static final class CountingHandler extends RetryingStreamHandler<RxStream> {
    /**
     * These counters are atomic because the hooks run on the handler's thread while the test
     * thread reads them.
     */
    final AtomicInteger starts = new AtomicInteger();
    final AtomicInteger stops = new AtomicInteger();
    private final int failures;

    CountingHandler(int failures) {
      super(null, stream -> {});
      this.failures = failures;
    }

    @Override
    protected void startStream() throws Stream.StateException {
      // The count is raised before the comparison, so with failures = 2 calls 1 and 2 throw. Call
      // 3 returns normally (3 <= 2 is false), and the tests expect the base class to treat that as
      // started.
      if (starts.incrementAndGet() <= failures) {
        throw new Stream.StateException("not yet");
      }
    }

    @Override
    protected void stopStream() {
      stops.incrementAndGet();
    }
  }
}
