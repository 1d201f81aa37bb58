/*
 * Declares the audio kind's signature: the shared base with 'A' in the low byte.
 */
package buzz.getcoco.media.containers;

/**
 * One audio frame, laid out as {@link SimpleVideoContainer}; the payload is an ADTS frame.
 */
public final class SimpleAudioContainer extends SimpleContainer {
  public static final int SIGNATURE = signature('A');
} // SimpleAudioContainer
