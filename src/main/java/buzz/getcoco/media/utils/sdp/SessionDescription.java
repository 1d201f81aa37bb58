/*
 * Holds the parts of a session description and is made through its Builder. Origin, session name
 * and timing are optional strings that stay null unless set. Media sections keep the order in
 * which they were added. build() copies the list and wraps it read-only, so a built description
 * stays fixed while the builder is reused.
 */
package buzz.getcoco.media.utils.sdp;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A session description as RFC 4566 has it: origin, session name, timing and the media sections.
 */
public final class SessionDescription {
  @NonNull
  public final List<MediaDescription> mediaDescriptionList;
  @Nullable
  public final String origin;
  @Nullable
  public final String sessionName;
  @Nullable
  public final String timing;

  private SessionDescription(@NonNull Builder builder) {
    this.origin = builder.origin;
    this.sessionName = builder.sessionName;
    this.timing = builder.timing;
    this.mediaDescriptionList = Collections.unmodifiableList(new ArrayList<>(builder.mediaDescriptionList));
  }

  public static final class Builder {
    private final List<MediaDescription> mediaDescriptionList = new ArrayList<>();
    private String origin;
    private String sessionName;
    private String timing;

    /**
     * Each setter replaces the earlier value and takes no null, so a value once set cannot be
     * cleared.
     */
    @NonNull
    public Builder setOrigin(@NonNull String origin) {
      this.origin = origin;
      return this;
    }

    @NonNull
    public Builder setSessionName(@NonNull String sessionName) {
      this.sessionName = sessionName;
      return this;
    }

    @NonNull
    public Builder setTiming(@NonNull String timing) {
      this.timing = timing;
      return this;
    }

    @NonNull
    public Builder addMediaDescription(@NonNull MediaDescription mediaDescription) {
      // Appends without checking, so adding the same description twice keeps both.
      mediaDescriptionList.add(mediaDescription);
      return this;
    }

    @NonNull
    public SessionDescription build() {
      // Each call builds a separate description from the builder's current contents.
      return new SessionDescription(this);
    }
  }

  @NonNull
  @Override
  public String toString() {
    return "SessionDescription{" +
        "origin='" + origin + '\'' +
        ", sessionName='" + sessionName + '\'' +
        ", timing='" + timing + '\'' +
        ", mediaDescriptionList=" + mediaDescriptionList +
        '}';
  }
} // SessionDescription
