/*
 * Holds one media section and is made only through its Builder. The builder takes the m-line
 * fields up front and collects the optional bitrate, rtpmap and attributes. build() copies what it
 * has gathered, so later builder calls never reach a description already built. The fields are
 * public and final, so readers use them directly.
 */
package buzz.getcoco.media.utils.sdp;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One "m=" section of a session description, with its "b=AS:" bitrate, its rtpmap and its other
 * attributes in the order they were added.
 */
public final class MediaDescription {
  @NonNull
  public final String mediaType;
  /**
   * The "b=AS:" value in kbit/s, 0 where the section gives none.
   */
  public final int bitrate;
  public final int port;
  @NonNull
  public final String transportProtocol;
  public final int payloadType;
  /**
   * Null unless the builder was given one.
   */
  @Nullable
  public final RtpMapAttribute rtpMapAttribute;
  @NonNull
  public final Map<String, String> attributes;

  private MediaDescription(@NonNull Builder builder) {
    this.mediaType = builder.mediaType;
    this.port = builder.port;
    this.transportProtocol = builder.transportProtocol;
    this.payloadType = builder.payloadType;
    this.bitrate = builder.bitrate;
    this.rtpMapAttribute = builder.rtpMapAttribute;
    // The LinkedHashMap copy keeps insertion order and null property values, and the read-only
    // wrapper stops callers from changing the map.
    this.attributes = Collections.unmodifiableMap(new LinkedHashMap<>(builder.attributes));
  }

  public static final class Builder {
    private final String mediaType;
    private final int port;
    private final String transportProtocol;
    private final int payloadType;
    private final Map<String, String> attributes = new LinkedHashMap<>();
    /**
     * Stays 0 unless setBitrate is called.
     */
    private int bitrate;
    private RtpMapAttribute rtpMapAttribute;

    public Builder(@NonNull String mediaType, int port, @NonNull String transportProtocol,
                   int payloadType) {
      this.mediaType = mediaType;
      this.port = port;
      this.transportProtocol = transportProtocol;
      this.payloadType = payloadType;
    }

    @NonNull
    public Builder addRtpMapAttribute(@NonNull RtpMapAttribute rtpMapAttribute) {
      // A second call replaces the first; one rtpmap is kept per section.
      this.rtpMapAttribute = rtpMapAttribute;
      return this;
    }

    /**
     * A null value is a property attribute, written as "a=name".
     */
    @NonNull
    public Builder addAttribute(@NonNull String name, @Nullable String value) {
      // Reusing a name keeps the later value at the name's first position.
      attributes.put(name, value);
      return this;
    }

    /**
     * @param bitrate the "b=AS:" value, in kbit/s
     */
    @NonNull
    public Builder setBitrate(int bitrate) {
      this.bitrate = bitrate;
      return this;
    }

    @NonNull
    public MediaDescription build() {
      // Each call makes a new description, independent of the others built from this builder.
      return new MediaDescription(this);
    }
  }

  @NonNull
  @Override
  public String toString() {
    return "MediaDescription{" +
        "mediaType='" + mediaType + '\'' +
        ", port=" + port +
        ", transportProtocol='" + transportProtocol + '\'' +
        ", payloadType=" + payloadType +
        ", bitrate=" + bitrate +
        ", rtpMapAttribute=" + rtpMapAttribute +
        ", attributes=" + attributes +
        '}';
  }
} // MediaDescription
