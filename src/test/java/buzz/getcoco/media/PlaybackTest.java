/*
 * Node 1 sends H.264 NAL units and one ADTS frame through FrameHandlers. On node 2 the data
 * source's bytes pass through StreamExtractor into a RecordingOutput, which keeps each track's
 * format and samples. The test checks the formats that come from the SPS, SEI and ADTS header, and
 * the sample counts, flags and sizes. A second test sends on two video streams and expects the
 * higher-bitrate one first.
 */
package buzz.getcoco.media;

import static buzz.getcoco.media.SessionTestSupport.awaitStreamThread;
import static buzz.getcoco.media.SessionTestSupport.openNode;
import static buzz.getcoco.media.SessionTestSupport.readContainer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import buzz.getcoco.media.SessionTestSupport.FrameHandler;
import buzz.getcoco.media.SessionTestSupport.RecordingOutput;
import buzz.getcoco.media.SessionTestSupport.RecordingTrack;
import buzz.getcoco.media.SessionTestSupport.Sessions;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.extractor.DefaultExtractorInput;
import com.google.android.exoplayer2.extractor.ExtractorInput;
import com.google.android.exoplayer2.extractor.PositionHolder;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Node 1's H.264 and ADTS frames come out of node 2's NodeDataSource and StreamExtractor
 * as samples.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
  // 640x480 baseline SPS, its PPS, a display orientation SEI of 90 degrees, an IDR and a P slice.
  private static final byte[] SPS_PPS = Util.getBytesFromHexString("000000016742c01eda0280f640" + "0000000168ce3c80");
  private static final byte[] SEI = Util.getBytesFromHexString("00000001062f0318000980");
  private static final byte[] IDR = Util.getBytesFromHexString("0000000165888421a0");
  private static final byte[] P = Util.getBytesFromHexString("00000001419a02");
  // ADTS: AAC LC, 16 kHz, one channel, 11 bytes with the header.
  private static final byte[] ADTS = Util.getBytesFromHexString("fff16040017ffc" + "21100460");

  @Rule
  public final Sessions sessions = new Sessions();

  @Test
  public void remoteFramesBecomeSamples() throws Exception {
    final MediaSession sender = sessions.join(5, 1);
    final FrameHandler video = sender.addStreamHandler(FrameHandler.builder("camera", "video", 0));
    final FrameHandler audio = sender.addStreamHandler(FrameHandler.builder("mic", "audio", 0));
    // Both streams exist before node 2 joins and opens its source.
    awaitStreamThread();
    final DataSource source = openNode(sessions.join(5, 2));

    audio.send(1, ADTS);
    for (byte[] nalUnits : new byte[][]{SPS_PPS, SEI, IDR, P}) {
      video.send(0, nalUnits);
    }

    final StreamExtractor extractor = new StreamExtractor();
    final ExtractorInput input = new DefaultExtractorInput(source, 0, C.LENGTH_UNSET);
    assertTrue(extractor.sniff(input));
    final RecordingOutput output = new RecordingOutput();
    extractor.init(output);
    // Five reads, one for each frame sent: the ADTS frame and four video sends.
    for (int i = 0; i < 5; i++) {
      extractor.read(input, new PositionHolder());
    }
    source.close();

    final RecordingTrack videoTrack = output.tracks.get(C.TRACK_TYPE_VIDEO);
    assertEquals(MimeTypes.VIDEO_H264, videoTrack.format.sampleMimeType);
    assertEquals(640, videoTrack.format.width);
    assertEquals(480, videoTrack.format.height);
    assertEquals(90, videoTrack.format.rotationDegrees);
    // The SPS and PPS become two initialization entries rather than samples.
    assertEquals(2, videoTrack.format.initializationData.size());
    // Only the IDR and P slices are samples.
    assertEquals(2, videoTrack.timesUs.size());
    // The first video sample, the IDR, is flagged as a key frame.
    assertEquals(C.BUFFER_FLAG_KEY_FRAME, (int) videoTrack.flags.get(0));

    final RecordingTrack audioTrack = output.tracks.get(C.TRACK_TYPE_AUDIO);
    assertEquals(16_000, audioTrack.format.sampleRate);
    assertEquals(1, audioTrack.format.channelCount);
    assertEquals(1, audioTrack.format.initializationData.size());
    assertEquals(Long.valueOf(0), audioTrack.timesUs.get(0));
    // The 11-byte ADTS frame less its 7-byte header without CRC leaves 4 bytes of sample data.
    assertEquals(4, audioTrack.bytes);
  }

  @Test
  public void theHighestBitrateStreamOfATypeIsPlayed() throws Exception {
    final MediaSession sender = sessions.join(7, 1);
    final FrameHandler low = sender.addStreamHandler(FrameHandler.builder("sd", "video", 500));
    final FrameHandler high = sender.addStreamHandler(FrameHandler.builder("hd", "video", 2000));
    awaitStreamThread();
    final DataSource source = openNode(sessions.join(7, 2));

    low.send(0, new byte[]{1});
    high.send(0, new byte[]{2});
    // Byte 28 is the first payload byte. It is 2, from "hd", even though "sd" sent its 1 first.
    assertEquals(2, readContainer(source).get(28));
    source.close();
  }
}
