/*
 * Checks that unParse writes back exactly the text parse read, CRLF line endings and line order
 * included. It also checks what parse makes of that text: a bitrate per section, an optional third
 * rtpmap field, and a flag attribute. Then each text that is not SDP must throw ParserException,
 * and so must unParse given a session without an origin.
 */
package buzz.getcoco.media.utils.sdp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.google.android.exoplayer2.ParserException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionDescriptionParserTest {

  @Test
  public void whatUnParseWritesParsesBackTheSame() throws Exception {
    final String text = "v=0\r\no=- 1 1 IN IP4 0.0.0.0\r\ns=talk\r\nt=0 0\r\n"
        + "m=audio 0 RTP/AVP 96\r\nb=AS:64\r\na=rtpmap:96 MP4A-LATM/16000/1\r\na=recvonly\r\n"
        + "m=video 0 RTP/AVP 98\r\nb=AS:768\r\na=rtpmap:98 H264/90000\r\na=orientation:front_camera\r\n";
    final SessionDescription sdp = SessionDescriptionParser.parse(text);
    // The text must end in CRLF, because unParse ends every line with one.
    assertEquals(text, SessionDescriptionParser.unParse(sdp));

    assertEquals(2, sdp.mediaDescriptionList.size());
    final MediaDescription audio = sdp.mediaDescriptionList.get(0);
    assertEquals(64, audio.bitrate);
    assertEquals(1, audio.rtpMapAttribute.encodingParameters);
    assertNull(audio.attributes.get("recvonly"));
    final MediaDescription video = sdp.mediaDescriptionList.get(1);
    assertEquals("video", video.mediaType);
    assertEquals(768, video.bitrate);
    // "H264/90000" has no third field, so it reads as 0.
    assertEquals(0, video.rtpMapAttribute.encodingParameters);
    assertEquals("front_camera", video.attributes.get("orientation"));
  }

  @Test
  public void textThatIsNotSdpThrows() {
    final String session = "v=0\r\no=x\r\ns=x\r\nt=0 0\r\n";
    // In order: no lines at all, no "=", v=0 not first, no t=, a port that is not a number, an
    // rtpmap without a clock rate, and a bitrate that is not a number.
    for (String text : new String[]{
        "",
        "hello",
        "o=x\r\nv=0\r\ns=x\r\nt=0 0\r\n",
        "v=0\r\no=x\r\ns=x\r\n",
        session + "m=audio zero RTP/AVP 96\r\n",
        session + "m=audio 0 RTP/AVP 96\r\na=rtpmap:96 H264\r\n",
        session + "m=audio 0 RTP/AVP 96\r\nb=AS:fast\r\n",
    }) {
      assertThrows(text, ParserException.class, () -> SessionDescriptionParser.parse(text));
    }
    // The builder has no origin, so appendLine throws on o=.
    assertThrows(ParserException.class, () -> SessionDescriptionParser.unParse(
        new SessionDescription.Builder().setSessionName("no origin").setTiming("0 0").build()));
  }
}
