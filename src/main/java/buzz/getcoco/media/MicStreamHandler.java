/*
 * Captures mono 16-bit PCM from the microphone, encodes it to AAC-LC with an asynchronous
 * MediaCodec, and passes each encoded frame, prefixed with a 7-byte ADTS header, to
 * onDataAvailable. start builds the recorder, echo canceller, noise suppressor and encoder around
 * a dedicated handler thread, and stop releases them and nulls the fields. The codec callbacks run
 * on that thread and hold the read lock of releaserLock, while start and stop hold its write lock,
 * so a callback never overlaps a start or stop. A null audioRecorder tells a callback the handler
 * has been stopped. The nested Builder fixes the sampling rate, produces the matching SDP and
 * creates the handler.
 */
package buzz.getcoco.media;

import android.Manifest.permission;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresPermission;
import androidx.annotation.RestrictTo;
import androidx.annotation.VisibleForTesting;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import buzz.getcoco.media.utils.sdp.MediaDescription;
import buzz.getcoco.media.utils.sdp.RtpMapAttribute;
import buzz.getcoco.media.utils.sdp.SessionDescription;
import buzz.getcoco.media.utils.sdp.SessionDescriptionParser;

import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.util.ParsableBitArray;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class MicStreamHandler extends DefaultStreamHandler {
  private static final String TAG = "MicStreamHandler";
  private static final int DEFAULT_AUDIO_SOURCE = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
  private static final int DEFAULT_CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;
  private static final int DEFAULT_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
  private static final String DEFAULT_MIME_TYPE = MediaFormat.MIMETYPE_AUDIO_AAC;
  private static final int DEFAULT_PROFILE = MediaCodecInfo.CodecProfileLevel.AACObjectLC;
  /**
   * A rate's position in this table is the ADTS sampling-frequency index written into every frame
   * header; for example, 16000 sits at index 8 and 44100 at index 4.
   */
  private static final int[] AAC_SAMPLING_TABLE = {
      96_000,
      88_200,
      64_000,
      48_000,
      44_100,
      32_000,
      24_000,
      22_050,
      16_000,
      12_000,
      11_025,
      8_000,
      7_350,
  };

  /**
   * Found once by the constructor and copied into the 4-bit sampling field of each ADTS header.
   */
  private final int samplingIndex;

  private final int samplingRate;
  private final boolean endPreviousStream;
  /**
   * start and stop hold the write lock; the codec callbacks hold the read lock, so teardown waits
   * for a running callback and a callback waits for teardown to finish.
   */
  private final ReadWriteLock releaserLock = new ReentrantReadWriteLock();

  /**
   * Created by internalStart and reset to null by internalStop; a non-null ioThread marks the
   * handler as started.
   */
  private HandlerThread ioThread;
  private NoiseSuppressor noiseSuppressor;
  private AcousticEchoCanceler echoCanceler;
  private AudioRecord audioRecorder;
  private MediaCodec codec;

  // @formatter:off
  /**
   * Creates an instance of {@link MicStreamHandler}</p>
   * <p>
   * DO NOT USE THIS METHOD, USE {@link buzz.getcoco.media.MicStreamHandler.Builder}
   *
   * @param samplingRate AKA sampling frequency (Hz)
   *
   * @see #AAC_SAMPLING_TABLE
   */
  @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
  MicStreamHandler(int samplingRate, boolean endPreviousStream) {
    this.samplingRate = samplingRate;
    this.endPreviousStream = endPreviousStream;
    int i;
    // The scan returns as soon as the rate matches, so 16000 sets samplingIndex to 8, while 12345
    // falls through to the exception; only rates in the table can be built.
    for (i = 0; i < AAC_SAMPLING_TABLE.length; i++) {
      if (samplingRate == AAC_SAMPLING_TABLE[i]) {
        this.samplingIndex = i;
        return;
      }
    }
    throw new IllegalArgumentException("MUST be one of the following sampling rates: "
        + Arrays.toString(AAC_SAMPLING_TABLE));
  }

  // @formatter:on

  @NonNull
  private static String getSdp(int samplingRate) {
    // The same payload type is given to the media line and the rtpmap attribute so that both
    // describe one format.
    final int PAYLOAD_TYPE = 96;

    // Port 0 and a single audio channel; the rtpmap clock rate is the encoder's sampling rate.
    MediaDescription md = new MediaDescription.Builder(
        "audio", 0, "RTP/AVP", PAYLOAD_TYPE)
        .addRtpMapAttribute(new RtpMapAttribute(
            PAYLOAD_TYPE, "MP4A-LATM", samplingRate, 1))
        .build();

    SessionDescription sdp = new SessionDescription.Builder()
        .setOrigin("coco_client 0 0 IN IP4 0.0.0.0")
        .setSessionName("coco media_sessions")
        .setTiming("0 0")
        .addMediaDescription(md)
        .build();

    // unParse declares a checked ParserException; because this description is built from fixed
    // values, a failure is rethrown unchecked.
    try {
      return SessionDescriptionParser.unParse(sdp);
    } catch (ParserException e) {
      throw new IllegalStateException(e);
    }
  }

  @NonNull
  private MediaFormat getDefaultInputFormat(int bufferSize) {
    MediaFormat format = new MediaFormat();
    format.setString(MediaFormat.KEY_MIME, DEFAULT_MIME_TYPE);
    format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);
    format.setInteger(MediaFormat.KEY_SAMPLE_RATE, samplingRate);
    format.setInteger(MediaFormat.KEY_BIT_RATE, 128_000);
    format.setInteger(MediaFormat.KEY_AAC_PROFILE, DEFAULT_PROFILE);
    // Set to the same bufferSize that each read in onInputBufferAvailable requests, so one read
    // fits one input buffer.
    format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, bufferSize);
    return format;
  }

  @Override
  public void start() {
    releaserLock.writeLock().lock();
    try {
      super.start();
      internalStart();
    } finally {
      releaserLock.writeLock().unlock();
    }
  }

  private void internalStart() {
    // A second start while running does nothing, so the recorder and codec are never built twice.
    if (null != ioThread) {
      return;
    }
    // Twice the platform minimum; the same value sizes the recorder buffer, the encoder's max
    // input size and every read.
    final int bufferSize = 2 *
        AudioRecord.getMinBufferSize(samplingRate, DEFAULT_CHANNEL_CONFIG, DEFAULT_AUDIO_ENCODING);
    // IO && recorder
    ioThread = new HandlerThread("codec encoder");
    ioThread.start();
    // The recorder is created before startAudioProcessors because the effects attach to its audio
    // session id.
    audioRecorder = new AudioRecord(
        DEFAULT_AUDIO_SOURCE,
        samplingRate,
        DEFAULT_CHANNEL_CONFIG,
        DEFAULT_AUDIO_ENCODING,
        bufferSize);

    // set max priority for IO thread
    new Handler(ioThread.getLooper()).post(() -> {
      Log.d(TAG, "internalStart: setting thread priority");
      Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
    });
    // echo canceller && noise suppressor
    startAudioProcessors();
    // codec
    try {
      codec = MediaCodec.createEncoderByType(DEFAULT_MIME_TYPE);
    } catch (IOException e) {
      throw new IllegalArgumentException(e);
    }
    // MediaCodec requires the callback before configure for asynchronous mode; the handler on
    // ioThread makes every callback run on that thread.
    codec.setCallback(new MediaCodec.Callback() {
      // Length of the last frame whose header was written; -1 makes the first frame always write
      // one.
      private int previousPacketLength = -1;
      @NonNull
      private ByteBuffer adtsBuffer = ByteBuffer.allocate(2048);

      @Override
      public void onInputBufferAvailable(@NonNull MediaCodec codec, int index) {
        releaserLock.readLock().lock();
        try {
          // A null recorder means stop has run; the buffer is left unqueued because the codec is
          // already released.
          if (null == audioRecorder) {
            Log.d(TAG, "onInputBufferAvailable: ignoring call, handler released");
            return;
          }
          ByteBuffer inputBuffer = codec.getInputBuffer(index);
          inputBuffer.clear();
          int readSize = audioRecorder.read(inputBuffer, bufferSize);
          Log.d(TAG, "onInputBufferAvailable: readSize: " + readSize);
          // A negative size is the recorder's error code, which the codec refuses: the buffer then
          // goes back empty, and the next one is read again.
          codec.queueInputBuffer(index, 0, Math.max(0, readSize), 0, 0);
        } finally {
          releaserLock.readLock().unlock();
        }
      }

      @Override
      public void onOutputBufferAvailable(@NonNull MediaCodec codec, int index, @NonNull MediaCodec.BufferInfo info) {
        releaserLock.readLock().lock();
        try {
          if (null == audioRecorder) {
            Log.d(TAG, "onOutputBufferAvailable: ignoring call, handler released");
            return;
          }
          final int ADTS_HEADER_LENGTH = 7;
          ByteBuffer buf = codec.getOutputBuffer(index);
          // Grows when header plus frame would not fit with room to spare; for example, capacity
          // 2048 and limit 2041 give 2048 <= 2048, so the new capacity is max(4096, 2169) = 4096.
          if (adtsBuffer.capacity() <= ADTS_HEADER_LENGTH + buf.limit()) {
            // create ADTS buffer, that can contain the ADTS header and max packet size
            int nextSize = Math.max(2 * adtsBuffer.capacity(), 128 + buf.limit());
            adtsBuffer = ByteBuffer.allocate(nextSize);
          } else {
            // clear keeps the bytes, so the previous header stays in place for reuse.
            adtsBuffer.clear();
          }

          int packetLength = buf.remaining();
          Log.d(TAG, "onOutputBufferAvailable: index: " + index + ", size: " + packetLength);
          // All other header fields are constant, so only a length change requires a new header;
          // otherwise writing resumes just after the old one.
          if (previousPacketLength != packetLength) {
            previousPacketLength = packetLength;
            ParsableBitArray bitArray = new ParsableBitArray(new byte[8]);
            bitArray.putInt(0xFFF, 12); // syncword
            bitArray.putInt(0, 1);      // id
            bitArray.putInt(0, 2);      // layer
            bitArray.putInt(1, 1);      // protection_absent
            // The ADTS profile field holds the object type minus one, so AACObjectLC (2) is
            // written as 1.
            bitArray.putInt(DEFAULT_PROFILE - 1, 2);
            bitArray.putInt(samplingIndex, 4);
            bitArray.putInt(0, 1);      // private_bit
            bitArray.putInt(1, 3);      // channel_configuration (1 = CHANNEL-COUNT[0])
            bitArray.putInt(1, 1);      // original/copy
            bitArray.putInt(0, 1);      // home
            bitArray.putInt(0, 1);      // copyright_identification_bit
            bitArray.putInt(0, 1);      // copyright_identification_start
            // For example, a 300-byte frame is announced as 307 in this 13-bit field.
            bitArray.putInt(ADTS_HEADER_LENGTH + packetLength, 13); // aac_frame_length
            bitArray.putInt(0x7FF, 11); // adts_buffer_fullness
            bitArray.putInt(0, 2);      // number_of_raw_data_blocks_in_frame
            // The fields add up to 56 bits, so only 7 of the 8 bytes are copied.
            adtsBuffer.put(bitArray.data, 0, 7);
          } else {
            adtsBuffer.position(ADTS_HEADER_LENGTH);
          }
          adtsBuffer.put(buf);
          // flip sets the limit to header plus frame and the position to 0, ready for the consumer
          // to read.
          adtsBuffer.flip();
          onDataAvailable(1, 1, 0, adtsBuffer);
          // The encoder gets its output buffer back only after the frame is copied and handed on.
          codec.releaseOutputBuffer(index,false);
        } finally {
          releaserLock.readLock().unlock();
        }
      }

      @Override
      public void onError(@NonNull MediaCodec codec, @NonNull MediaCodec.CodecException e) {
        // Errors are only logged; the encoder is neither stopped nor restarted here.
        Log.d(TAG, "onError: codec: " + codec);
        Log.d(TAG, "onError: error", e);
      }

      @Override
      public void onOutputFormatChanged(@NonNull MediaCodec codec, @NonNull MediaFormat format) {
        Log.d(TAG, "onOutputFormatChanged: codec: " + codec + ", format: " + format);
      }
    }, new Handler(ioThread.getLooper()));
    // No surface and no crypto; the flag makes the codec an encoder using the format from
    // getDefaultInputFormat.
    codec.configure(
        getDefaultInputFormat(bufferSize),
        null,
        null,
        MediaCodec.CONFIGURE_FLAG_ENCODE);
    // Recording starts before the encoder, whose input callbacks read from the recorder.
    audioRecorder.startRecording();
    codec.start();
  }

  private void startAudioProcessors() {
    Log.d(TAG, "startAudioProcessors: audioSessionId: " + audioRecorder.getAudioSessionId());
    // create returns null where the effect is unavailable; that null is kept and reported by
    // isEchoCancelerActive and isNoiseSuppressorActive.
    noiseSuppressor = NoiseSuppressor.create(audioRecorder.getAudioSessionId());
    echoCanceler = AcousticEchoCanceler.create(audioRecorder.getAudioSessionId());
    if (null != echoCanceler) {
      Log.d(TAG, "startAudioProcessors: echoCanceling enabled");
      echoCanceler.setEnabled(true);
    } else {
      Log.w(TAG, "startAudioProcessors: cannot get echo canceler, ignoring");
    }
    if (null != noiseSuppressor) {
      Log.d(TAG, "startAudioProcessors: noiseSuppression enabled");
      noiseSuppressor.setEnabled(true);
    } else {
      Log.w(TAG, "startAudioProcessors: cannot get noise suppressor, ignoring");
    }
  }

  @Override
  public void stop() {
    // The write lock waits for any callback holding the read lock, so no callback sees a
    // half-released codec.
    releaserLock.writeLock().lock();
    try {
      super.stop();
      internalStop();
    } finally {
      releaserLock.writeLock().unlock();
    }
  }

  public boolean isEchoCancelerActive() {
    // True only between a start that obtained the effect and the next stop.
    return null != echoCanceler;
  }

  public boolean isNoiseSuppressorActive() {
    return null != noiseSuppressor;
  }

  /**
   * Each release is null-guarded, so a stop before start or a second stop does nothing. The fields
   * are nulled at the end, so later callbacks see a null audioRecorder and return, and a later
   * start rebuilds everything.
   */
  private void internalStop() {
    if (null != codec) {
      Log.d(TAG, "stop: stopping codec");
      codec.stop();
      codec.release();
    }
    if (null != audioRecorder) {
      Log.d(TAG, "stop: stopping recorder");
      audioRecorder.stop();
      audioRecorder.release();
    }
    if (null != noiseSuppressor) {
      noiseSuppressor.release();
    }
    if (null != echoCanceler) {
      echoCanceler.release();
    }
    if (null != ioThread) {
      Log.d(TAG, "stop: stopping ioThread");
      // quitSafely still runs messages already queued; any callback among them finds audioRecorder
      // null and returns.
      ioThread.quitSafely();
    }
    noiseSuppressor = null;
    echoCanceler = null;
    ioThread = null;
    codec = null;
    audioRecorder = null;
  }

  /**
   * Releases the handler resources on {@link Lifecycle.Event#ON_DESTROY}
   * event of the given owner.
   *
   * @param owner the lifecycle owner to bind with
   */
  public void bindToLifecycle(@NonNull LifecycleOwner owner) {
    // The observer stays registered; on ON_DESTROY it calls stop, which is a no-op if the handler
    // is already stopped.
    owner.getLifecycle().addObserver((LifecycleEventObserver) (lifecycleOwner, event) -> {
      if (Lifecycle.Event.ON_DESTROY == event) {
        stop();
      }
    });
  }

  @Override
  public boolean shouldClosePreviousStream(MediaSession.StreamHandler prevHandler) {
    // True only when ending was requested and the previous handler is also a microphone handler.
    return endPreviousStream && (prevHandler instanceof MicStreamHandler);
  }

  /**
   * Every constant's rate is in AAC_SAMPLING_TABLE, so building from one never makes the
   * constructor throw.
   */
  public enum AudioSamplingRate {
    Hz8000(8_000),
    Hz16000(16_000),
    Hz24000(24_000),
    Hz48000(48_000),
    ;

    private final int rawValue;

    AudioSamplingRate(int rawValue) {
      this.rawValue = rawValue;
    }
  }

  /**
   * The rate is fixed at Hz16000 and cannot be changed, so getSdp and build always agree on it.
   */
  public static final class Builder implements MediaSession.StreamHandler.Builder<MicStreamHandler> {
    private final String channelName;
    private final MicStreamHandler.AudioSamplingRate samplingRate;
    private boolean endPreviousStream;

    /**
     * Creates an instance of {@link buzz.getcoco.media.MicStreamHandler.Builder}.</p>
     * <p>
     * MUST manual request RECORD_AUDIO permission before using.
     *
     * @param channelName the name of the channel
     */
    @RequiresPermission(permission.RECORD_AUDIO)
    public Builder(String channelName) {
      this.channelName = channelName;
      // default sampling rate
      this.samplingRate = AudioSamplingRate.Hz16000;
      this.endPreviousStream = true;
    }

    public MicStreamHandler.Builder shouldEndPreviousStream(boolean endPreviousStream) {
      // Returns this so the call can be chained before build.
      this.endPreviousStream = endPreviousStream;
      return this;
    }

    @Override
    @NonNull
    public String getSdp() {
      // Uses the same rate that build passes to the handler, so the SDP matches the encoded
      // stream.
      return MicStreamHandler.getSdp(samplingRate.rawValue);
    }

    @Override
    @NonNull
    public String getChannelName() {
      return channelName;
    }

    @Override
    @NonNull
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public MicStreamHandler build() {
      return new MicStreamHandler(samplingRate.rawValue, endPreviousStream);
    }

    @Override
    @NonNull
    public String toString() {
      return "Builder{" +
          "channelName='" + channelName + '\'' +
          ", samplingRate=" + samplingRate +
          ", endPreviousStream=" + endPreviousStream +
          '}';
    }
  }

  @Override
  @NonNull
  public String toString() {
    return "MicStreamHandler{" +
        "samplingRate=" + samplingRate +
        ", samplingIndex=" + samplingIndex +
        ", endPreviousStream=" + endPreviousStream +
        ", ioThread=" + ioThread +
        ", audioRecorder=" + audioRecorder +
        ", codec=" + codec +
        '}';
  }
}
