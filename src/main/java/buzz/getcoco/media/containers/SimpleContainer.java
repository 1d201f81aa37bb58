/*
 * Builds each container kind's 4-byte signature from one shared base.
 */
package buzz.getcoco.media.containers;

/**
 * Base of the containers that NodeDataSource writes and StreamExtractor reads. Every container
 * starts with a 4-byte signature whose top three bytes are {@link #BASE_SIGNATURE_INT24}, so a
 * reader can sniff a stream from its first three bytes and tell the kinds apart by the fourth.
 */
public class SimpleContainer {
  /**
   * "SMC" in ASCII. The top byte is below 0x80, so the value reads back the same as a signed int24.
   */
  public static final int BASE_SIGNATURE_INT24 = 0x534D43;

  static int signature(char kind) {
    // Shifts the base up one byte and ORs the kind's char into the low byte: kind 'V' (0x56) gives
    // 0x534D4356.
    return BASE_SIGNATURE_INT24 << 8 | kind;
  }
} // SimpleContainer
