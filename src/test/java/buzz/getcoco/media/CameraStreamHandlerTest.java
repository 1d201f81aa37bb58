/*
 * Checks the SDP and encoder setup of a back-camera CameraStreamHandler at VideoQuality.SD. Its
 * SDP must parse to one H.264 video section with an orientation attribute. Adding it to a session
 * must configure the registered AVC encoder at 640x480 and 768000 bit/s. Adding a second camera
 * handler must end the first stream before the new one starts, as recorded for the sending node.
 */
package buzz.getcoco.media;

import static buzz.getcoco.media.SessionTestSupport.addEncoder;
import static buzz.getcoco.media.SessionTestSupport.awaitStreamThread;
import static org.junit.Assert.assertEquals;

import android.media.MediaFormat;

import androidx.camera.core.CameraSelector;

import buzz.getcoco.media.CameraStreamHandler.VideoQuality;
import buzz.getcoco.media.SessionTestSupport.Sessions;
import buzz.getcoco.media.SessionTestSupport.StreamRecorder;
import buzz.getcoco.media.utils.sdp.MediaDescription;
import buzz.getcoco.media.utils.sdp.SessionDescription;
import buzz.getcoco.media.utils.sdp.SessionDescriptionParser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The camera's SDP, its encoder's configuration, and a second camera ending the first.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraStreamHandlerTest {
  @Rule
  public final Sessions sessions = new Sessions();

  @Test
  public void cameraOffersH264AndEndsThePreviousCamera() throws Exception {
    final CameraStreamHandler.Builder builder =
        new CameraStreamHandler.Builder("camera", VideoQuality.SD, CameraSelector.DEFAULT_BACK_CAMERA);
    final SessionDescription sdp = SessionDescriptionParser.parse(builder.getSdp());
    assertEquals(1, sdp.mediaDescriptionList.size());
    final MediaDescription video = sdp.mediaDescriptionList.get(0);
    assertEquals("video", video.mediaType);
    assertEquals(98, video.payloadType);
    assertEquals("H264", video.rtpMapAttribute.mediaEncoding);
    assertEquals(90_000, video.rtpMapAttribute.clockRate);
    // b=AS is in kbit/s, so these 768 become the encoder's 768_000 bit/s checked below.
    assertEquals(768, video.bitrate);
    assertEquals(Collections.singletonMap("orientation", "back_camera"), video.attributes);

    // Must be registered before addStreamHandler so the handler's codec is this one; the reference
    // then holds the format it was configured with.
    final AtomicReference<MediaFormat> format = addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC);
    final MediaSession sender = sessions.join(4, 1);
    // Records node 1 of channel 4, the sender, so it sees the camera streams start and end.
    final StreamRecorder recorder = sessions.record(4, 1);
    sessions.join(4, 2);
    sender.addStreamHandler(builder);
    assertEquals(640, format.get().getInteger(MediaFormat.KEY_WIDTH));
    assertEquals(480, format.get().getInteger(MediaFormat.KEY_HEIGHT));
    assertEquals(768_000, format.get().getInteger(MediaFormat.KEY_BIT_RATE));

    sender.addStreamHandler(new CameraStreamHandler.Builder("front", VideoQuality.HD,
        CameraSelector.DEFAULT_FRONT_CAMERA));
    // Waits until the stream thread has ended "camera" and started "front" before reading the
    // updates.
    awaitStreamThread();
    // The old camera's end is recorded before the new one's start.
    assertEquals(Arrays.asList("STARTED camera", "DESTROYED camera", "STARTED front"), recorder.updates);
  }
}
