/*
 * Declares the video kind's signature: the shared base with 'V' in its low byte.
 */
package buzz.getcoco.media.containers;

/**
 * One video frame: signature, then a 4-byte size that counts itself, the 8-byte pts, the 8-byte
 * duration, the 4-byte mime type and the payload (Annex B NAL units).
 */
public final class SimpleVideoContainer extends SimpleContainer {
  public static final int SIGNATURE = signature('V');
} // SimpleVideoContainer
