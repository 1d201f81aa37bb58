/*
 * Declares the sync kind's signature: the shared base with 'S' in its fourth byte.
 */
package buzz.getcoco.media.containers;

/**
 * A track's sync point: signature, then the 4-byte mime type (0 video, 1 audio) and a 4-byte
 * silence flag (1 while the track is silent).
 */
public final class SimpleSyncContainer extends SimpleContainer {
  public static final int SIGNATURE = signature('S');
} // SimpleSyncContainer
