/*
 * Holds one rtpmap line's four parts as given, with no range checks. It is built directly and
 * attached through MediaDescription.Builder.addRtpMapAttribute.
 */
package buzz.getcoco.media.utils.sdp;

import androidx.annotation.NonNull;

/**
 * An "a=rtpmap:" attribute: payload type, encoding name, clock rate and, where not 0, the
 * encoding parameters (the channel count for audio).
 */
public final class RtpMapAttribute {
  public final int payloadType;
  @NonNull
  public final String mediaEncoding;
  /**
   * Units per second of the media clock, as the rtpmap line gives it.
   */
  public final int clockRate;
  public final int encodingParameters;

  public RtpMapAttribute(int payloadType, @NonNull String mediaEncoding, int clockRate,
                         int encodingParameters) {
    this.payloadType = payloadType;
    this.mediaEncoding = mediaEncoding;
    this.clockRate = clockRate;
    this.encodingParameters = encodingParameters;
  }

  @NonNull
  @Override
  public String toString() {
    return "RtpMapAttribute{" +
        "payloadType=" + payloadType +
        ", mediaEncoding='" + mediaEncoding + '\'' +
        ", clockRate=" + clockRate +
        ", encodingParameters=" + encodingParameters +
        '}';
  }
} // RtpMapAttribute
