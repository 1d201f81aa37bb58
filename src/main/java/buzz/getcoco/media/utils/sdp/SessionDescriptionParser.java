/*
 * Converts between SDP text and SessionDescription objects in both directions. parse splits the
 * text into lines and requires "v=0" first. It puts the session-level o=, s= and t= values into a
 * SessionDescription.Builder and opens a new MediaDescription.Builder at each m= line. b=AS: and
 * a= lines go to whichever media builder is open, and that builder is built and added when the
 * next m= line or the end of text arrives. unParse writes the same fields back in a fixed order
 * through appendLine, which refuses values that could not be parsed back. Every failure surfaces
 * as an ExoPlayer ParserException built by malformed.
 */
package buzz.getcoco.media.utils.sdp;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.exoplayer2.ParserException;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads and writes the SDP text of RFC 4566: "v=0" first, then "o=", "s=" and "t=", then a
 * section per "m=" line, each with its "b=AS:" bitrate, "a=rtpmap:" and other "a=name:value"
 * lines. Other line types, and attributes before the first "m=" line, are skipped.
 */
public final class SessionDescriptionParser {
  private static final String TAG = "SessionDescriptionParser";
  private static final String CRLF = "\r\n";
  /**
   * One lower-case letter, then "=", then anything. An upper-case type or a line without "=" fails
   * the match and aborts the whole parse rather than being skipped.
   */
  private static final Pattern LINE = Pattern.compile("([a-z])=(.*)");
  // m=<media> <port> <proto> <fmt>
  private static final Pattern MEDIA = Pattern.compile("(\\S+) (\\d+) (\\S+) (\\d+)");
  // a=rtpmap:<payload type> <encoding name>/<clock rate>[/<encoding parameters>]
  private static final Pattern RTP_MAP = Pattern.compile("(\\d+) ([^/\\s]+)/(\\d+)(?:/(\\d+))?");
  private static final String RTP_MAP_NAME = "rtpmap";

  private SessionDescriptionParser() {
    // static only
  }

  /**
   * @throws ParserException when the text is not SDP: no "v=0" first, a line not of the form
   *                         "x=value", a bad "m=" or "a=rtpmap:" line, or no "o=", "s=" or "t="
   */
  @NonNull
  public static SessionDescription parse(@NonNull String text) throws ParserException {
    final SessionDescription.Builder session = new SessionDescription.Builder();
    // String.split drops trailing empty strings, so text ending in CRLF gives no empty last line.
    // An empty input still yields one empty line, which fails LINE and throws.
    final String[] lines = text.split("\r?\n");
    // Stays null until the first m= line, and while it is null every b= and a= line is dropped
    // without error.
    MediaDescription.Builder media = null;
    try {
      for (int i = 0; i < lines.length; i++) {
        final Matcher line = LINE.matcher(lines[i]);
        if (!line.matches()) {
          throw malformed("illegal line: " + lines[i]);
        }
        final char type = line.group(1).charAt(0);
        final String value = line.group(2);
        // Only the very first line is checked for v=0, so "o=x\r\nv=0\r\n..." throws here because
        // its first line is o=.
        if (0 == i) {
          if ('v' != type || !"0".equals(value)) {
            throw malformed("missing v=0: " + lines[i]);
          }
          continue;
        }
        switch (type) {
          case 'o':
            session.setOrigin(value);
            break;
          case 's':
            session.setSessionName(value);
            break;
          case 't':
            session.setTiming(value);
            break;
          case 'm':
            // A section is finished only when the next m= line starts, so each b= and a= line
            // attaches to the m= line above it.
            if (null != media) {
              session.addMediaDescription(media.build());
            }
            media = parseMedia(value);
            break;
          case 'b':
            // Only the AS modifier is read, and other b= lines such as "b=CT:..." are ignored.
            // "b=AS:fast" throws NumberFormatException, which is caught below.
            if (null != media && value.startsWith("AS:")) {
              media.setBitrate(Integer.parseInt(value.substring(3)));
            }
            break;
          case 'a':
            if (null != media) {
              parseAttribute(media, value);
            }
            break;
          default:
            Log.d(TAG, "parse: skipping line: " + lines[i]);
        }
      }
    } catch (NumberFormatException e) {
      throw ParserException.createForMalformedManifest("illegal number", e);
    }
    // Flushes the last open section, which no following m= line closed.
    if (null != media) {
      session.addMediaDescription(media.build());
    }
    final SessionDescription sdp = session.build();
    // Checked after the loop, so o=, s= and t= may appear in any order; "v=0\r\no=x\r\ns=x\r\n"
    // fails here for want of t=.
    if (null == sdp.origin || null == sdp.sessionName || null == sdp.timing) {
      throw malformed("missing o=, s= or t=");
    }
    return sdp;
  }

  @NonNull
  private static MediaDescription.Builder parseMedia(@NonNull String value) throws ParserException {
    final Matcher media = MEDIA.matcher(value);
    if (!media.matches()) {
      throw malformed("illegal media: " + value);
    }
    return new MediaDescription.Builder(media.group(1), Integer.parseInt(media.group(2)),
        media.group(3), Integer.parseInt(media.group(4)));
  }

  private static void parseAttribute(@NonNull MediaDescription.Builder media, @NonNull String value)
      throws ParserException {
    // Splits at the first colon only: "fmtp:96 a=1:2" gives the name "fmtp" and the value "96
    // a=1:2". A flag such as "recvonly" gets a null value, which unParse writes back bare.
    final int colon = value.indexOf(':');
    final String name = 0 > colon ? value : value.substring(0, colon);
    final String attributeValue = 0 > colon ? null : value.substring(colon + 1);
    if (!RTP_MAP_NAME.equals(name)) {
      media.addAttribute(name, attributeValue);
      return;
    }
    // An rtpmap with no colon is matched against "", which RTP_MAP never matches, so it throws
    // like any other bad rtpmap.
    final Matcher rtpMap = RTP_MAP.matcher(null == attributeValue ? "" : attributeValue);
    if (!rtpMap.matches()) {
      throw malformed("illegal rtpmap: " + value);
    }
    // For "rtpmap:96 MP4A-LATM/16000/1" this adds payload type 96, encoding "MP4A-LATM", clock
    // rate 16000 and encoding parameters 1.
    media.addRtpMapAttribute(new RtpMapAttribute(Integer.parseInt(rtpMap.group(1)), rtpMap.group(2),
        Integer.parseInt(rtpMap.group(3)),
        null == rtpMap.group(4) ? 0 : Integer.parseInt(rtpMap.group(4))));
  }

  /**
   * @throws ParserException when origin, session name or timing is missing, or a value holds a
   *                         line break, so that the text would not parse back
   */
  @NonNull
  public static String unParse(@NonNull SessionDescription sdp) throws ParserException {
    final StringBuilder text = new StringBuilder();
    // Writes v, o, s and t, then for each section m, b, rtpmap and the other attributes. Every
    // line is one that parse accepts, so the text parses back to the same values.
    appendLine(text, 'v', "0");
    appendLine(text, 'o', sdp.origin);
    appendLine(text, 's', sdp.sessionName);
    appendLine(text, 't', sdp.timing);
    for (MediaDescription md : sdp.mediaDescriptionList) {
      appendLine(text, 'm', md.mediaType + " " + md.port + " " + md.transportProtocol + " " + md.payloadType);
      // A bitrate of zero or less writes no b= line at all.
      if (0 < md.bitrate) {
        appendLine(text, 'b', "AS:" + md.bitrate);
      }
      final RtpMapAttribute rtpMap = md.rtpMapAttribute;
      if (null != rtpMap) {
        // Encoding parameters of 0 write no third field, and parse reads a missing field back as
        // 0.
        appendLine(text, 'a', RTP_MAP_NAME + ":" + rtpMap.payloadType + " " + rtpMap.mediaEncoding
            + "/" + rtpMap.clockRate
            + (0 == rtpMap.encodingParameters ? "" : "/" + rtpMap.encodingParameters));
      }
      // A null value writes the name alone, for example "a=recvonly". The lines come out in the
      // map's iteration order.
      for (Map.Entry<String, String> attribute : md.attributes.entrySet()) {
        appendLine(text, 'a', null == attribute.getValue()
            ? attribute.getKey() : attribute.getKey() + ":" + attribute.getValue());
      }
    }
    return text.toString();
  }

  private static void appendLine(@NonNull StringBuilder text, char type, @Nullable String value)
      throws ParserException {
    // A null here is how a missing origin, session name or timing is reported. A CR or LF inside a
    // value would split into extra lines when parsed again.
    if (null == value || value.contains("\r") || value.contains("\n")) {
      throw malformed("illegal " + type + "= value: " + value);
    }
    text.append(type).append('=').append(value).append(CRLF);
  }

  @NonNull
  private static ParserException malformed(@NonNull String message) {
    // No cause is attached; only parse's NumberFormatException path passes one.
    return ParserException.createForMalformedManifest(message, null);
  }
} // SessionDescriptionParser
