/*
 * Streams camera video as H.264 by binding a CameraX Preview use case to the input surface of a
 * MediaCodec encoder, then passing each encoded buffer to the session sink through
 * onDataAvailable. start() creates the encoder, its input surface and a handler thread for codec
 * callbacks. bindToLifecycle() feeds the camera into that surface only if start() has already run,
 * because it reads codecInputSurface when its setup runs. The first encoder output is copied and
 * resent as SPS/PPS before every IDR frame, followed by a display-orientation SEI rebuilt from
 * CameraX rotation updates. stop() moves itself to the main thread, unbinds the camera and
 * releases the codec on the encoder thread. The Builder produces the SDP offer before any handler
 * exists.
 */
package buzz.getcoco.media;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.util.Size;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresPermission;
import androidx.annotation.RestrictTo;
import androidx.annotation.VisibleForTesting;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleOwner;

import buzz.getcoco.media.utils.sdp.MediaDescription;
import buzz.getcoco.media.utils.sdp.RtpMapAttribute;
import buzz.getcoco.media.utils.sdp.SessionDescription;
import buzz.getcoco.media.utils.sdp.SessionDescriptionParser;

import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.util.ParsableBitArray;
import com.google.android.exoplayer2.util.Util;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;

@SuppressWarnings("unused")
public class CameraStreamHandler extends DefaultStreamHandler {
  private static final String TAG = "CameraStreamHandler";

  /**
   * Camera-side values placed in the SDP "orientation" attribute by getCameraOrientation.
   */
  private static final String UNKNOWN_CAMERA = "unknown";
  private static final String BACK_CAMERA = "back_camera";
  private static final String FRONT_CAMERA = "front_camera";

  private static final String DEFAULT_MIME_TYPE = MediaFormat.MIMETYPE_VIDEO_AVC;
  /**
   * Surface color format means frames reach the encoder through codecInputSurface, which is why
   * onInputBufferAvailable queues nothing.
   */
  private static final int DEFAULT_COLOR_FORMAT = MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface;
  /**
   * Requests a key frame every 2 seconds, and so a new SPS/PPS and SEI send at about that rate.
   */
  private static final int DEFAULT_I_FRAME_INTERVAL = 2;
  private static final int DEFAULT_FRAME_RATE = 15;

  private final CameraSelector selector;
  private final Size pixelSize;
  private final int targetBitrate;
  /**
   * Read only by shouldClosePreviousStream.
   */
  private final boolean endPreviousStream;

  /**
   * Non-null exactly between start() and stop(). start() uses it to ignore repeat calls, and codec
   * callbacks and the final codec release run on its looper.
   */
  private HandlerThread ioThread;
  /**
   * Cleared on ioThread when released, which makes onOutputBufferAvailable drop any buffer that
   * arrives afterwards.
   */
  private MediaCodec codec;
  private Surface codecInputSurface;
  /**
   * Last rotation reported by CameraX, touched only on the main thread, so an unchanged value does
   * not rebuild the SEI.
   */
  private int rotationDegrees;
  /**
   * Built by the transformation listener on the main thread and read on the encode thread, so it
   * is set only once its bytes are written. It stays null until the reported rotation first
   * differs from the initial 0.
   */
  @Nullable
  private volatile ByteBuffer rotationSei;
  /**
   * Copy of the first encoder output buffer. Its position is held at 0 between sends by mark/reset
   * around each onDataAvailable call.
   */
  @Nullable
  private ByteBuffer spsPpsData;
  /**
   * Set when bindToLifecycle's setup runs, and unbound and cleared by stop().
   */
  private ProcessCameraProvider cameraProvider;

  /**
   * Takes the size and bitrate from a VideoQuality through Builder.build(). The sink is not set
   * here, so onSinkUpdated must run before start().
   */
  @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
  CameraStreamHandler(@NonNull Size pixelSize, int targetBitrate, @NonNull CameraSelector selector,
          boolean endPreviousStream) {
    this.pixelSize = pixelSize;
    this.selector = selector;
    this.targetBitrate = targetBitrate;
    this.endPreviousStream = endPreviousStream;
  }

  public static final class Builder implements MediaSession.StreamHandler.Builder<CameraStreamHandler> {
    private final String channelName;
    private final VideoQuality quality;
    private final CameraSelector selector;
    private boolean endPreviousStream;

    /**
     * endPreviousStream defaults to true, so a new camera stream replaces an earlier one unless
     * shouldEndPreviousStream(false) is called.
     */
    @RequiresPermission(Manifest.permission.CAMERA)
    public Builder(@NonNull String channelName, @NonNull VideoQuality quality, @NonNull CameraSelector selector) {
      Objects.requireNonNull(channelName);
      Objects.requireNonNull(quality);
      Objects.requireNonNull(selector);

      this.channelName = channelName;
      this.quality = quality;
      this.selector = selector;
      this.endPreviousStream = true;
    }

    public Builder shouldEndPreviousStream(boolean endPreviousStream) {
      this.endPreviousStream = endPreviousStream;
      return this;
    }

    @NonNull
    @Override
    public String getSdp() {
      // Builds the offer from the builder's values alone, so it can be sent before build() creates
      // the handler.
      return CameraStreamHandler.getSdp(getCameraOrientation(this.selector), this.quality.size,
              this.quality.targetBitrate);
    }

    @NonNull
    @Override
    public String getChannelName() {
      return this.channelName;
    }

    /**
     * Each call returns a new, unstarted handler with no sink set.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    @NonNull
    @Override
    public CameraStreamHandler build() {
      return new CameraStreamHandler(this.quality.size, this.quality.targetBitrate, this.selector, endPreviousStream);
    }

    @NonNull
    @Override
    public String toString() {
      return "Builder{" +
              "channelName='" + channelName + '\'' +
              ", quality=" + quality +
              ", selector=" + selector +
              ", endPreviousStream=" + endPreviousStream +
              '}';
    }
  }

  /**
   * Bitrates are in bit/s. The SDP divides them by 1000, so HD's 2000000 becomes b=AS:2000.
   */
  public enum VideoQuality {
    SD(new Size(640, 480), 768000),
    HD(new Size(1280, 720), 2000000),
    FHD(new Size(1920, 1080), 5000000);

    private final Size size;
    private final int targetBitrate;

    VideoQuality(Size size, int targetBitrate) {
      this.size = size;
      this.targetBitrate = targetBitrate;
    }
  }

  /**
   * Uses reference comparison with CameraX's default selectors, so any other selector instance,
   * even one for the same lens, yields "unknown".
   */
  private static String getCameraOrientation(CameraSelector selector) {
    String cameraOrientation;
    if (CameraSelector.DEFAULT_FRONT_CAMERA == selector)
      cameraOrientation = FRONT_CAMERA;
    else if (CameraSelector.DEFAULT_BACK_CAMERA == selector)
      cameraOrientation = BACK_CAMERA;
    else
      cameraOrientation = UNKNOWN_CAMERA;
    return cameraOrientation;
  }

  /**
   * Offers one H.264 video track on dynamic payload type 98 with the 90 kHz RTP video clock, puts
   * the camera side in an "orientation" attribute and the target bitrate in "b=AS:" (kbit/s), by
   * which a receiver picks among a node's streams. The input is fixed, so a parser failure is
   * rethrown as a state error.
   */
  @NonNull
  private static String getSdp(@NonNull String cameraOrientation, @NonNull Size pixelSize, int targetBitrate) {
    // Port 0 and "RTP/AVP" are fixed. The bitrate is truncated to kbit/s, so SD's 768000 becomes
    // 768.
    MediaDescription videoDescription = new MediaDescription.Builder("video", 0,
            "RTP/AVP", 98) //
            .addRtpMapAttribute(new RtpMapAttribute(98, "H264", 90000, 0)) //
            .addAttribute("orientation", cameraOrientation) //
            .setBitrate(targetBitrate / 1000) //
            .build();
    // Origin, session name and the "0 0" timing are constants, so offers differ only in the media
    // section.
    SessionDescription offer = new SessionDescription.Builder() //
            .setOrigin("coco_client 0 0 IN IP4 0.0.0.0") //
            .setSessionName("coco media_sessions") //
            .setTiming("0 0") //
            .addMediaDescription(videoDescription) //
            .build();
    try {
      return SessionDescriptionParser.unParse(offer);
    } catch (ParserException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Encoder settings for start(): the handler's size and bitrate, 15 fps, a key frame every 2 s,
   * and surface input.
   */
  @NonNull
  private MediaFormat getDefaultFormat() {
    @SuppressLint("VisibleForTests") MediaFormat format = new MediaFormat();
    format.setInteger(MediaFormat.KEY_HEIGHT, pixelSize.getHeight());
    format.setInteger(MediaFormat.KEY_WIDTH, pixelSize.getWidth());
    format.setInteger(MediaFormat.KEY_BIT_RATE, targetBitrate);
    format.setString(MediaFormat.KEY_MIME, DEFAULT_MIME_TYPE);
    format.setInteger(MediaFormat.KEY_FRAME_RATE, DEFAULT_FRAME_RATE);
    format.setInteger(MediaFormat.KEY_COLOR_FORMAT, DEFAULT_COLOR_FORMAT);
    format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, DEFAULT_I_FRAME_INTERVAL);
    format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 0);
    return format;
  }

  /**
   * Reads the Annex B start code at the buffer's position with absolute gets, so the position is
   * unchanged. It returns the low 5 bits of the header byte after a 3- or 4-byte start code, so 00
   * 00 00 01 65 gives 0x65 & 31 = 5. At least 5 bytes must be readable. The asserts run only when
   * assertions are enabled; without them, a prefix matching neither form reaches the exception.
   */
  private static int getNalUnitType(@NonNull ByteBuffer data) {
    int offset = data.position();
    byte firstByte = data.get(offset);
    byte secondByte = data.get(offset + 1);
    byte thirdByte = data.get(offset + 2);
    byte fourthByte = data.get(offset + 3);
    byte fifthByte = data.get(offset + 4);
    assert 0x00 == firstByte;
    assert 0x00 == secondByte;
    assert 0x00 == thirdByte || 0x01 == thirdByte;
    if (0x01 == thirdByte) {
      return fourthByte & 31;
    } else if (0x01 == fourthByte) { // must match
      return fifthByte & 31;
    } else {
      throw new IllegalArgumentException("illegal NalUnit: " + Util.formatInvariant("%d %d %d %d %d", //
              firstByte, //
              secondByte, //
              thirdByte, //
              fourthByte, //
              fifthByte));
    }
  }

  /**
   * Synchronized with a null check on ioThread, so a second call before stop() only logs. The sink
   * starts first so that it exists before any encoded data arrives.
   */
  @Override
  public synchronized void start() {
    if (null != ioThread) {
      Log.w(TAG, "start: already started, ignoring call");
      return;
    }
    super.start();
    ioThread = new HandlerThread("mediacodec encode");
    ioThread.start();
    try {
      codec = MediaCodec.createEncoderByType(DEFAULT_MIME_TYPE);
      codec.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
    } catch (IOException e) {
      // this will never happen since input is controlled
      throw new IllegalStateException(e);
    }
    // Registered before configure(), as MediaCodec requires for asynchronous mode, and delivered
    // on ioThread's looper.
    codec.setCallback(new MediaCodec.Callback() {
      @Override
      public void onInputBufferAvailable(@NonNull MediaCodec codec, int index) {
        // input comes from the surface, nothing to queue here
      }

      @Override
      public void onOutputBufferAvailable(@NonNull MediaCodec codec, int index, @NonNull MediaCodec.BufferInfo info) {
        if (null == CameraStreamHandler.this.codec)
          return;
        Log.d(TAG, "onOutputBufferAvailable: index: " + index);
        ByteBuffer buf = codec.getOutputBuffer(index);
        // On the first output, copies the remaining bytes. mark/reset puts buf back so the same
        // buffer is still classified and sent below.
        if (null == spsPpsData) {
          buf.mark();
          spsPpsData = ByteBuffer.allocate(buf.remaining());
          spsPpsData.put(buf);
          spsPpsData.position(0);
          buf.reset();
        }
        // Type 5 is an IDR slice. Before each IDR, the SPS/PPS copy and then the SEI are sent with
        // duration 0 and frame types 0 and 1.
        int frameType = getNalUnitType(buf);
        boolean iFrame = 5 == frameType;
        Log.d(TAG, "onOutputBufferAvailable: frameType: " + frameType);
        if (iFrame) {
          Log.d(TAG, "onOutputBufferAvailable: sending sps, pps for iFrame");
          spsPpsData.mark();
          onDataAvailable(0, 0, 0, spsPpsData);
          spsPpsData.reset();
          ByteBuffer rotationSei;
          // Reads the volatile field once, so the same buffer is marked, sent and reset even if
          // the listener replaces it meanwhile.
          if (null != (rotationSei = CameraStreamHandler.this.rotationSei)) {
            Log.d(TAG, "onOutputBufferAvailable: updating rotationSei");
            rotationSei.mark();
            onDataAvailable(0, 1, 0, rotationSei);
            rotationSei.reset();
          } else {
            Log.w(TAG, "onOutputBufferAvailable: rotationSei missing");
          }
        }
        // Frame type 0 marks an IDR frame and 1 any other frame. 66 equals 1000 /
        // DEFAULT_FRAME_RATE in integer division.
        onDataAvailable(0, iFrame ? 0 : 1, 66, buf);
        // Hands the buffer back to the codec, so the sink call above must be done with buf before
        // this line.
        codec.releaseOutputBuffer(index, false);
      }

      @Override
      public void onError(@NonNull MediaCodec codec, @NonNull MediaCodec.CodecException e) {
        // Only logs. The codec is neither stopped nor restarted here.
        Log.e(TAG, "onError: codec: " + codec + "error", e);
      }

      @Override
      public void onOutputFormatChanged(@NonNull MediaCodec codec, @NonNull MediaFormat format) {
        Log.d(TAG, "onOutputFormatChanged: format: " + format);
      }
    }, new Handler(ioThread.getLooper()));
    Log.d(TAG, "start: configuring mediacodec");
    // configure() must come before createInputSurface(), and both must come before codec.start().
    codec.configure(getDefaultFormat(), null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
    Log.d(TAG, "start: creating input surface");
    codecInputSurface = codec.createInputSurface();
    Log.d(TAG, "start: starting codec");
    codec.start();
  }

  /**
   * Not synchronized. Calls from other threads are re-posted to the main looper, so unbinding and
   * clearing fields happen on the same thread as bindToLifecycle's setup.
   */
  @Override
  public void stop() {
    if (!Looper.getMainLooper().isCurrentThread()) {
      new Handler(Looper.getMainLooper()).post(this::stop);
      return;
    }
    // The sink is stopped before the camera and codec are released.
    super.stop();
    if (null != cameraProvider) {
      Log.d(TAG, "stop: unbinding cameraProvider");
      cameraProvider.unbindAll();
    }
    if (null != ioThread) {
      Log.d(TAG, "stop: quitting looper");
      // The release is posted to ioThread so it runs after callbacks already queued there.
      // quitSafely() still delivers this message before the looper exits. The input surface is
      // released after the codec that it feeds.
      final Surface inputSurface = codecInputSurface;
      new Handler(ioThread.getLooper()).post(() -> {
        Log.d(TAG, "internalStop: releasing codec");
        if (null != codec) {
          codec.stop();
          codec.release();
          codec = null;
        }
        if (null != inputSurface) {
          inputSurface.release();
        }
      });
      ioThread.quitSafely();
    }
    // Clearing ioThread lets a later start() run again, and a later bind gets no released surface.
    cameraProvider = null;
    ioThread = null;
    codecInputSurface = null;
  }

  /**
   * Holds the view and owner weakly, so the pending provider future does not keep them alive. The
   * setup runs on the main thread once the provider is ready. A null PreviewView skips the
   * on-screen preview. A lost owner stops the whole handler.
   */
  public void bindToLifecycle(@NonNull Context context, @NonNull LifecycleOwner lifecycleOwner, //
                              @Nullable PreviewView previewView) {
    WeakReference<PreviewView> weakPreviewView = new WeakReference<>(previewView);
    WeakReference<LifecycleOwner> weakLifecycleOwner = new WeakReference<>(lifecycleOwner);
    ListenableFuture<ProcessCameraProvider> future = ProcessCameraProvider.getInstance(context);
    Executor mainThreadExecutor = ContextCompat.getMainExecutor(context);
    Runnable cameraProviderSetup = () -> {
      PreviewView pv = weakPreviewView.get();
      LifecycleOwner lo = weakLifecycleOwner.get();
      if (null == pv) {
        Log.w(TAG, "bindToLifecycle: previewView = null");
      }
      if (null == lo) {
        Log.w(TAG, "bindToLifecycle: lifecycle reference lost, stopping");
        stop();
        return;
      }
      try {
        // The listener runs only after the future completes, so get() returns at once or throws
        // the stored failure. A failure only logs, and nothing is bound.
        cameraProvider = future.get();
      } catch (ExecutionException | InterruptedException e) {
        Log.w(TAG, "bindToLifecycle: error", e);
        return;
      }
      Objects.requireNonNull(cameraProvider);
      // Clears every use case bound to the provider before rebinding, so an earlier binding does
      // not stay active alongside the new one.
      cameraProvider.unbindAll();
      if (null != pv) {
        Preview preview = new Preview.Builder()
                .build();
        preview.setSurfaceProvider(pv.getSurfaceProvider());
        cameraProvider.bindToLifecycle(lo, selector, preview);
      }
      // Read when the setup runs, not when bindToLifecycle is called. If start() has not run yet,
      // or stop() has cleared it, only the on-screen preview is bound.
      if (null != codecInputSurface) {
        Surface inputSurface = codecInputSurface;
        Preview recorder = new Preview.Builder()
                .build();
        recorder.setSurfaceProvider(request -> {
          Log.d(TAG, "bindToLifecycle: resolving request: " + request);
          // Runs on the main thread and rebuilds the SEI only when CameraX reports a rotation
          // different from the last one.
          request.setTransformationInfoListener(mainThreadExecutor, info -> {
            Log.d(TAG, "bindToLifecycle: rotation: " + info.getRotationDegrees());
            if (rotationDegrees != info.getRotationDegrees()) {
              rotationDegrees = info.getRotationDegrees();
              Log.d(TAG, "bindToLifecycle: updating rotation to: " + info.getRotationDegrees());
              // The SEI rotation is the inverse angle scaled so that 360 degrees is 65536. A
              // reported 90 gives 360 - 90 = 270 and 270 * 65536 / 360 = 49152.
              int decoderRotation = 360 - info.getRotationDegrees();
              int decoderSeiRotation = decoderRotation * 65536 / 360;
              Log.d(TAG, "bindToLifecycle: decoderRotation: " + decoderRotation);
              Log.d(TAG, "bindToLifecycle: decoderSeiRotation: " + decoderSeiRotation);

              // SEI NAL unit carrying a display orientation message, 11 bytes written
              byte[] rotationSei = new byte[11 + 1];
              ParsableBitArray rotationSeiBitArray = new ParsableBitArray(rotationSei);


              rotationSeiBitArray.putInt(0, 24); // start code prefix
              rotationSeiBitArray.putInt(1, 8); // start code prefix
              rotationSeiBitArray.putInt(6, 8); // nal unit type: sei
              rotationSeiBitArray.putInt(47, 8); // sei payload type: display orientation
              rotationSeiBitArray.putInt(3, 8); // sei payload size
              rotationSeiBitArray.putInt(0, 1); // cancel flag
              rotationSeiBitArray.putInt(0, 1); // display not flipped
              rotationSeiBitArray.putInt(0, 1); // display not flipped
              rotationSeiBitArray.putInt(decoderSeiRotation, 16); // rotation
              rotationSeiBitArray.putInt(2, 3); // repetition period
              rotationSeiBitArray.putInt(0, 1); // extension flag
              rotationSeiBitArray.putInt(1, 1); // sei finish
              rotationSeiBitArray.putInt(0x80, 8); // padding
              this.rotationSei = ByteBuffer.wrap(rotationSei, 0, 11);

              Log.d(TAG, "bindToLifecycle: rotationSei: " + Arrays.toString(rotationSei));
            }
          });
          // When CameraX reports it is finished with the encoder surface, the handler stops,
          // whatever the result code.
          request.provideSurface(inputSurface, mainThreadExecutor, result -> {
            Log.d(TAG, "bindToLifecycle: result: " + result.getResultCode());
            Log.d(TAG, "bindToLifecycle: stopping");
            stop();
          });
        });
        cameraProvider.bindToLifecycle(lo, selector, recorder);
      }
    };
    future.addListener(cameraProviderSetup, mainThreadExecutor);
  }

  @Override
  public boolean shouldClosePreviousStream(MediaSession.StreamHandler previousChannel) {
    // Only a previous CameraStreamHandler is closed, and only while endPreviousStream is true.
    return endPreviousStream && previousChannel instanceof CameraStreamHandler;
  }

  @NonNull
  @Override
  public String toString() {
    return "CameraStreamHandler{" +
            "selector=" + selector +
            ", pixelSize=" + pixelSize +
            ", targetBitrate=" + targetBitrate +
            ", endPreviousStream=" + endPreviousStream +
            ", ioThread=" + ioThread +
            ", codec=" + codec +
            ", codecInputSurface=" + codecInputSurface +
            ", cameraProvider=" + cameraProvider +
            '}';
  }
}
