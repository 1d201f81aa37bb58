/*
 * Packs and unpacks the frames a stream carries. The constructor parses the fixed header at the
 * front of a byte array and keeps that array, so the header fields, getData() and getMessage() all
 * share one buffer. The Builder writes a header into a fresh array sized for a payload, and the
 * producer then fills getData(). A receiver simply wraps the bytes it got. Both sides use
 * ByteBuffer's default big-endian order, so writer and reader agree.
 */
package buzz.getcoco.media;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;

/**
 * One encoded frame as the network carries it: a 24-byte header (index, frame type, mime type,
 * pts, duration) and then the payload. getData() is a view of the payload, positioned at its start.
 */
public final class Frame {
  /**
   * 4 + 4 + 4 + 8 + 4 = 24 bytes, summed in the same order as the reads in the constructor and the
   * puts in build().
   */
  private static final int HEADER_SIZE = Integer.BYTES + Integer.BYTES + Integer.BYTES + Long.BYTES + Integer.BYTES;

  private final int frameIndex;
  private final int frameType;
  private final int mimeType;
  private final long framePts;
  private final int frameDuration;
  @NonNull
  private final byte[] message;
  @NonNull
  private final ByteBuffer data;

  /**
   * Reads the header from the message; the frame keeps the array, so the payload is not copied.
   */
  Frame(@NonNull byte[] message) {
    // wrap starts at position 0 in big-endian order, so the reads below take the fields in the
    // order build() wrote them; a message shorter than 24 bytes makes one of them throw
    // BufferUnderflowException.
    final ByteBuffer header = ByteBuffer.wrap(message);
    this.frameIndex = header.getInt();
    this.frameType = header.getInt();
    this.mimeType = header.getInt();
    this.framePts = header.getLong();
    this.frameDuration = header.getInt();
    this.message = message;
    // Position 24 and limit message.length over the same array: a 124-byte message gives a buffer
    // with 100 bytes remaining, and writes through it land in message itself.
    this.data = ByteBuffer.wrap(message, HEADER_SIZE, message.length - HEADER_SIZE);
  }

  @NonNull
  public ByteBuffer getData() {
    // The same buffer comes back on every call, so a reader that moves its position moves it for
    // every later caller too.
    return data;
  }

  public long getFramePts() {
    return framePts;
  }

  public int getFrameDuration() {
    return frameDuration;
  }

  public int getMimeType() {
    return mimeType;
  }

  /**
   * The header and the payload, the bytes a TxStream sends.
   */
  @NonNull
  byte[] getMessage() {
    return message;
  }

  static final class Builder {
    private int frameIndex;
    private int frameType;
    private int mimeType;
    private long framePts;
    private int frameDuration;

    @NonNull
    Builder setFrameIndex(int frameIndex) {
      this.frameIndex = frameIndex;
      return this;
    }

    @NonNull
    Builder setFrameType(int frameType) {
      this.frameType = frameType;
      return this;
    }

    @NonNull
    Builder setMimeType(int mimeType) {
      this.mimeType = mimeType;
      return this;
    }

    @NonNull
    Builder setFramePts(long framePts) {
      this.framePts = framePts;
      return this;
    }

    @NonNull
    Builder setFrameDuration(int frameDuration) {
      this.frameDuration = frameDuration;
      return this;
    }

    /**
     * @param size the payload's size: getData() of the frame has room for exactly that many bytes
     */
    @NonNull
    Frame build(int size) {
      final ByteBuffer message = ByteBuffer.allocate(HEADER_SIZE + size);
      message.putInt(frameIndex)
          .putInt(frameType)
          .putInt(mimeType)
          .putLong(framePts)
          .putInt(frameDuration);
      // The payload bytes are still zero here; the caller writes them through getData(), and the
      // constructor re-reads the header just written.
      return new Frame(message.array());
    }
  }

  @NonNull
  @Override
  public String toString() {
    return "Frame{" +
        "frameIndex=" + frameIndex +
        ", frameType=" + frameType +
        ", mimeType=" + mimeType +
        ", framePts=" + framePts +
        ", frameDuration=" + frameDuration +
        ", size=" + (message.length - HEADER_SIZE) +
        '}';
  }
} // Frame
