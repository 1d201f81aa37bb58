/*
 * Checks the framing rules of StreamExtractor by feeding it bytes through ExoPlayer's
 * DefaultExtractorInput over an in-memory ByteArrayDataSource. Each case builds a fresh extractor,
 * gives it a SessionTestSupport.RecordingOutput through init, and calls read once, so a bad size
 * must be refused on that first read.
 */
package buzz.getcoco.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import buzz.getcoco.media.containers.SimpleAudioContainer;
import buzz.getcoco.media.containers.SimpleVideoContainer;

import com.google.android.exoplayer2.extractor.DefaultExtractorInput;
import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorInput;
import com.google.android.exoplayer2.extractor.PositionHolder;
import com.google.android.exoplayer2.upstream.ByteArrayDataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The container rules that reading rests on: unknown signatures are skipped, and a size that is
 * too small or runs past the input is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamExtractorTest {

  @Test
  public void skipsUnknownSignaturesAndRefusesBadSizes() throws Exception {
    // Four bytes that match neither container signature: a single read must consume them and
    // return RESULT_CONTINUE rather than throw, which leaves the position at 4.
    final ByteBuffer unknown = ByteBuffer.allocate(4).putInt(0x12345678);
    final StreamExtractor extractor = new StreamExtractor();
    final ExtractorInput input = input(unknown.array());
    extractor.init(new SessionTestSupport.RecordingOutput());
    assertEquals(Extractor.RESULT_CONTINUE, extractor.read(input, new PositionHolder()));
    assertEquals(4, input.getPosition());

    // An audio container must hold at least its header and the 7-byte ADTS header.
    assertThrows(IOException.class, () -> read(container(SimpleAudioContainer.SIGNATURE, 24 + 6, 6)));
    // A size of 23 is below the 24 bytes the other cases count as the header, so it is refused
    // even though no payload is claimed.
    assertThrows(IOException.class, () -> read(container(SimpleVideoContainer.SIGNATURE, 23, 0)));
    // A size that runs past a known input length.
    assertThrows(IOException.class, () -> read(container(SimpleVideoContainer.SIGNATURE, 24 + 100, 10)));
  }

  /**
   * Writes the 4-byte signature and then the 4-byte size at the front of a zero-filled buffer of 4
   * + 24 + payload bytes. The size is written as given, so it can disagree with the real length on
   * purpose; for example, container(sig, 30, 6) is 34 bytes long.
   */
  private static byte[] container(int signature, int size, int payload) {
    return ByteBuffer.allocate(4 + 24 + payload).putInt(signature).putInt(size).array();
  }

  private static void read(byte[] data) throws IOException {
    final StreamExtractor extractor = new StreamExtractor();
    extractor.init(new SessionTestSupport.RecordingOutput());
    extractor.read(input(data), new PositionHolder());
  }

  /**
   * The length passed is what open returns, which is the whole array because the DataSpec sets no
   * length, so the input knows its length; the past-the-end case depends on that.
   */
  private static ExtractorInput input(byte[] data) throws IOException {
    final ByteArrayDataSource source = new ByteArrayDataSource(data);
    return new DefaultExtractorInput(source, 0, source.open(new DataSpec(android.net.Uri.EMPTY)));
  }
}
