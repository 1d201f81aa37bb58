/*
 * Turns a byte stream of length-prefixed containers into H.264 video and AAC audio samples for
 * ExoPlayer. Each read call consumes one container, and its 4-byte signature picks a sync, video
 * or audio handler; a sync container sets one track's silence flag and resets that track's codec
 * state. Video containers are split into Annex-B NAL units: SPS, PPS and display-orientation SEI
 * are stored, each written IDR first re-sends the track format, and P-frames wait for a written
 * IDR. Audio containers carry one ADTS frame whose header becomes an AAC format and is then
 * dropped. Both tracks share one timestamp origin taken from the first non-silent frame, and
 * nothing is output until that origin exists.
 */
package buzz.getcoco.media;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import buzz.getcoco.media.containers.SimpleAudioContainer;
import buzz.getcoco.media.containers.SimpleContainer;
import buzz.getcoco.media.containers.SimpleSyncContainer;
import buzz.getcoco.media.containers.SimpleVideoContainer;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.audio.AacUtil;
import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorInput;
import com.google.android.exoplayer2.extractor.ExtractorOutput;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.extractor.PositionHolder;
import com.google.android.exoplayer2.extractor.SeekMap;
import com.google.android.exoplayer2.extractor.TrackOutput;
import com.google.android.exoplayer2.util.CodecSpecificDataUtil;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.NalUnitUtil;
import com.google.android.exoplayer2.util.ParsableBitArray;
import com.google.android.exoplayer2.util.ParsableByteArray;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Objects;

/**
 * Stream extractor, can parse a {@link SimpleContainer} based containers
 */
public class StreamExtractor implements Extractor {

    private static final String TAG = "StreamExtractor";

    /**
     * Track id for video, passed both to ExtractorOutput.track and to Format.Builder.setId; audio
     * uses 0, so the two ids stay distinct.
     */
    private static final int VIDEO_TRACK_ID = 1;

    private static final int AUDIO_TRACK_ID = 0;

    /* H.264 NAL unit types */
    private static final int H264_NAL_UNIT_SEI = 6;

    private static final int H264_NAL_UNIT_TYPE_I_FRAME = 5;

    private static final int H264_NAL_UNIT_TYPE_NOT_I_FRAME = 1;

    private static final int H264_NAL_UNIT_TYPE_SPS = 7;

    private static final int H264_NAL_UNIT_TYPE_PPS = 8;

    /**
     * Length of the reusable flag arrays handed to NalUnitUtil.findNalUnit, which expects three
     * entries.
     */
    private static final int NALU_PREFIX_LENGTH = 3;

    /**
     * Four, the length of the 00 00 00 01 start code; findNalUnit reports where the three-byte 00
     * 00 01 prefix starts, so offset + 4 - 1 lands on the NAL header byte, e.g. a prefix at 10
     * gives a header at 13.
     */
    private static final int NAL_START_CODE_LENGTH = NalUnitUtil.NAL_START_CODE.length;

    /*
     * Here comes the generic data section - this data is common for both audio/video frames
     * */
    private final ParsableByteArray signatureBuffer = new ParsableByteArray(4);

    /**
     * Origin in milliseconds shared by both tracks; -1 means no non-silent frame has been seen,
     * and until one sets it every audio and video frame is dropped. Sync containers never reset
     * it.
     */
    private long absoluteSourceFramePts = -1;

    /**
     * Holds the 8-byte sync body: a 4-byte track selector followed by a 4-byte silence flag.
     */
    private final ParsableByteArray syncBuffer = new ParsableByteArray(8);

    /* === video section === */

    private boolean videoSilence = false;

    /**
     * Millisecond PTS of the last non-silent video frame, used as the base for PTS values while
     * the track is silent.
     */
    private long lastVideoFramePts = 0;

    /**
     * Set to the PTS of each video frame dropped while no origin exists and reset to 0 by a video
     * sync; subtracted in the silent-frame PTS formula.
     */
    private long droppedTillVideoSilenceFramePts = 0;

    /**
     * Gates P-frames: they are dropped until an IDR has been written since the last video sync.
     */
    private boolean firstIdrFrameWritten = false;

    /**
     * Assigned in init; readVideoStream fails at once through requireNonNull if read runs before
     * init.
     */
    private TrackOutput videoTrackOutput = null;

    // Reused NAL prefix flags and start code buffer.
    private final boolean[] firstNalUnitPrefixFlags = new boolean[NALU_PREFIX_LENGTH];

    /**
     * Separate flags for the second search, which finds where the current NAL unit ends; both
     * arrays are cleared before every search so no partial-prefix state carries over.
     */
    private final boolean[] secondNalUnitPrefixFlags = new boolean[NALU_PREFIX_LENGTH];

    /**
     * Wraps NalUnitUtil.NAL_START_CODE; its position is rewound before each use because sampleData
     * advances it, and its bytes also prefix the SPS and PPS initialization data.
     */
    private final ParsableByteArray nalStartCode = new ParsableByteArray(NalUnitUtil.NAL_START_CODE);

    /**
     * Holds the 24-byte container header: size int, PTS long, duration long, mime int.
     */
    private final ParsableByteArray videoScratchBuffer = new ParsableByteArray(24);

    /**
     * Resized by reset to containerSize - 24 for every container and holds the whole payload while
     * NAL units are located in it.
     */
    private final ParsableByteArray videoDataBuffer = new ParsableByteArray();

    /**
     * True once an SPS has been stored since the last video sync; together with ppsUpdated it
     * gates IDR output.
     */
    private boolean spsUpdated;

    private boolean ppsUpdated;

    /**
     * Clockwise degrees taken from the latest display-orientation SEI; it only reaches the track
     * when the next IDR re-sends the format.
     */
    private int rotationDegrees = 0;

    /**
     * Latest SPS NAL unit, starting at its header byte and without a start code; every SPS that
     * arrives overwrites it.
     */
    private final ParsableByteArray spsDataBuffer = new ParsableByteArray();

    private final ParsableByteArray ppsDataBuffer = new ParsableByteArray();

    /* === audio section === */
    private static final int ADTS_HEADER_SIZE = 7;

    /**
     * Set by audio sync containers; while true, audio PTS values continue from the last non-silent
     * audio frame.
     */
    private boolean audioSilence = false;

    private long lastAudioFramePts = 0;

    private long droppedTillAudioSilenceFramePts = 0;

    private TrackOutput audioTrackOutput = null;

    /**
     * Last format sent to audioTrackOutput; each frame's format is compared with it so format() is
     * called only on a change, and an audio sync nulls it to force a resend.
     */
    @Nullable
    private Format audioFormat = null;

    private final ParsableByteArray audioScratchBuffer = new ParsableByteArray(24);

    /**
     * Sized to containerSize - 24 per frame, but only the bytes after the ADTS header are read
     * into it.
     */
    private final ParsableByteArray audioDataBuffer = new ParsableByteArray();

    /**
     * Bit reader over the 7-byte ADTS header of each audio frame.
     */
    private final ParsableBitArray adtsScratchBuffer = new ParsableBitArray(new byte[ADTS_HEADER_SIZE]);

    /**
     * ExoPlayer factory that yields a single new StreamExtractor per call, so each stream gets
     * fresh per-stream state.
     */
    public static final class Factory implements ExtractorsFactory {

        @NonNull
        @Override
        public Extractor[] createExtractors() {
            return new Extractor[]{new StreamExtractor()};
        }
    }

    @Override
    public boolean sniff(@NonNull ExtractorInput input) throws IOException {
        // Reads the first three bytes as a big-endian 24-bit int and compares it with
        // SimpleContainer.BASE_SIGNATURE_INT24; the peek is reset so that reading later starts at
        // the first byte.
        ParsableByteArray signature = new ParsableByteArray(3);
        input.peekFully(signature.getData(), 0, 3);
        input.resetPeekPosition();
        Log.d(TAG, "sniff: signature: " + Arrays.toString(signature.getData()));
        return signature.readInt24() == SimpleContainer.BASE_SIGNATURE_INT24;
    }

    @Override
    public void init(@NonNull ExtractorOutput output) {
        // Declares the stream unseekable with unknown duration; seek accordingly does nothing.
        Log.d(TAG, "init: making output not seek-able");
        output.seekMap(new SeekMap.Unseekable(C.TIME_UNSET));

        Log.d(TAG, "init: creating video track out");
        videoTrackOutput = output.track(VIDEO_TRACK_ID, C.TRACK_TYPE_VIDEO);
        audioTrackOutput = output.track(AUDIO_TRACK_ID, C.TRACK_TYPE_AUDIO);

        // Initial video format used until an SPS is seen; updateVideoSpsAndPps replaces it with
        // size and codecs parsed from the stream before the first IDR is written.
        videoTrackOutput.format(new Format.Builder()
                .setId(VIDEO_TRACK_ID)
                .setSampleMimeType(MimeTypes.VIDEO_H264)
                .setCodecs("avc1.640016")
                .setWidth(640)
                .setHeight(480)
                .setPixelWidthHeightRatio(1.0f)
                .build());

        // Initial audio format; readAudioStream replaces it with values built from the first
        // frame's ADTS header.
        audioTrackOutput.format(new Format.Builder()
                .setId(AUDIO_TRACK_ID)
                .setSampleMimeType(MimeTypes.AUDIO_AAC)
                .setCodecs("mp4a.40.2")
                .setChannelCount(1)
                .setSampleRate(16000)
                .build());

        // Both tracks are declared here and no more are added later.
        output.endTracks();
    }

    @Override
    public int read(@NonNull ExtractorInput input, @NonNull PositionHolder seekPosition) throws IOException {
        // Logs any failure from readInternal and rethrows it unchanged; seekPosition is never set
        // because the stream is unseekable.
        try {
            return readInternal(input);
        } catch (Throwable tr) {
            Log.w(TAG, "read: internal error", tr);
            throw tr;
        }
    }

    /**
     * Each call consumes a 4-byte signature and then exactly one container body, so the input
     * stays aligned on container boundaries; an unknown signature consumes only those 4 bytes and
     * the next call reads the following 4. Every path returns RESULT_CONTINUE, so reading ends
     * only through an exception such as the EOFException readFully throws at end of input.
     */
    private int readInternal(@NonNull ExtractorInput input) throws IOException {
        signatureBuffer.setPosition(0);
        input.readFully(signatureBuffer.getData(), 0, 4);
        int signature = signatureBuffer.readInt();
        if (signature == SimpleSyncContainer.SIGNATURE) {
            return readSync(input);
        }
        if (signature == SimpleVideoContainer.SIGNATURE) {
            return readVideoStream(input);
        }

        if (signature == SimpleAudioContainer.SIGNATURE) {
            return readAudioStream(input);
        }

        Log.d(TAG, "read: ignoring the read for signature: " + signature);
        return RESULT_CONTINUE;
    }

    /* === Sync Section === */
    private int readSync(@NonNull final ExtractorInput input) throws IOException {
        // The whole 8-byte body is read before any state changes; any silence value other than 1
        // counts as not silent.
        syncBuffer.setPosition(0);
        input.readFully(syncBuffer.getData(), 0, 8);

        final int mimeType = syncBuffer.readInt();
        final boolean silence = 0x1 == syncBuffer.readInt();

        Log.d(TAG, "readSync: sync updated for mimeType: " + mimeType);

        // mimeType 1 is audio
        if (1 == mimeType) {
            // Clearing audioFormat makes the next audio frame resend its format even when nothing
            // changed.
            audioSilence = silence;
            droppedTillAudioSilenceFramePts = 0;
            audioFormat = null;
        }

        // mimeType 0 is video
        if (0 == mimeType) {
            // A video sync forgets SPS, PPS, rotation and the written-IDR flag, so no video is
            // output until a new SPS, PPS and IDR arrive; the shared origin is kept.
            videoSilence = silence;
            droppedTillVideoSilenceFramePts = 0;
            firstIdrFrameWritten = false;
            spsUpdated = false;
            ppsUpdated = false;
            rotationDegrees = 0;
        }

        return RESULT_CONTINUE;
    }

    /* === Audio Section === */
    private int readAudioStream(@NonNull ExtractorInput input) throws IOException {
        // Reads one audio container: a 24-byte header, a 7-byte ADTS header and containerSize - 31
        // payload bytes, e.g. containerSize 231 gives 200 bytes. All of these bytes are consumed
        // even when the frame is dropped, which keeps the input on the next container.
        final long readStartTime = System.currentTimeMillis();
        Log.d(TAG, "readAudioStream: started at: " + readStartTime);

        Objects.requireNonNull(audioTrackOutput, "audioTrackOutput");

        audioScratchBuffer.setPosition(0);
        input.readFully(audioScratchBuffer.getData(), 0, 24);
        final int containerSize = audioScratchBuffer.readInt();
        final long framePts = audioScratchBuffer.readLong();
        final long frameDuration = audioScratchBuffer.readLong();
        final int mimeType = audioScratchBuffer.readInt();

        Log.d(TAG, "readAudioStream: containerSize: " + containerSize);
        Log.d(TAG, "readAudioStream: framePts: " + framePts);
        Log.d(TAG, "readAudioStream: frameDuration: " + frameDuration);
        Log.d(TAG, "readAudioStream: mimeType: " + mimeType);

        if (Config.DEBUG) {
            assert (mimeType == 1);
        } else {
            //we will allow it to continue ahead, the consequences will be audio to get corrupt, but at least
            //we aren't crashing
            Log.w(TAG, "readAudioStream: ignoring mimeType, probably a bitstream error, mime: " + mimeType);
        }

        // Rejects sizes smaller than both headers and, when the input length is known, sizes that
        // run past the bytes left, before any buffer is sized from them.
        checkContainerSize(input, containerSize, 24 + ADTS_HEADER_SIZE);
        audioDataBuffer.reset(containerSize - 24);

        adtsScratchBuffer.setPosition(0);
        Log.d(TAG, "readAudioStream: reading input");
        input.readFully(adtsScratchBuffer.data, 0, ADTS_HEADER_SIZE);
        // Skips the 12-bit syncword, the 1-bit ID and the 2-bit layer to reach protection_absent,
        // then reads profile, sampling frequency index, private bit and channel configuration in
        // ADTS order.
        adtsScratchBuffer.skipBits(12);
        adtsScratchBuffer.skipBits(1);
        adtsScratchBuffer.skipBits(2);
        final int crc = adtsScratchBuffer.readBits(1);
        int audioType = adtsScratchBuffer.readBits(2);
        // ADTS stores the profile as object type minus 1, so profile 1 gives object type 2 (AAC
        // LC).
        audioType = audioType + 1;
        final int sampleRateIndex = adtsScratchBuffer.readBits(4);
        adtsScratchBuffer.skipBits(1);
        final int channelConfig = adtsScratchBuffer.readBits(3);

        Log.d(TAG, "readAudioStream: crc: " + crc + ", audioType: " + audioType + ", sampleRateIndex: " + sampleRateIndex + ", channelConfig: " + channelConfig);

        assert (0x1 == crc);

        if (audioType != 2) {
            //we actually don't support anything else than AAC LC
            Log.w(TAG, "Detected audio object type: " + audioType + ", but assuming AAC LC.");
            audioType = 2;
        }

        // Builds an AudioSpecificConfig from the header fields and parses it back to get codecs,
        // channel count and sample rate, so the format agrees with the initialization data the
        // decoder receives.
        final byte[] audioSpecificConfig = AacUtil.buildAudioSpecificConfig(audioType, sampleRateIndex, channelConfig);
        final AacUtil.Config config = AacUtil.parseAudioSpecificConfig(audioSpecificConfig);

        Log.d(TAG, "readAudioStream: codecs: " + config.codecs);
        Log.d(TAG, "readAudioStream: channelCount: " + config.channelCount);
        Log.d(TAG, "readAudioStream: sampleRate: " + config.sampleRateHz);


        final Format audioFormat = new Format.Builder()
                .setId(AUDIO_TRACK_ID)
                .setSampleMimeType(MimeTypes.AUDIO_AAC)
                .setCodecs(config.codecs)
                .setChannelCount(config.channelCount)
                .setSampleRate(config.sampleRateHz)
                .setInitializationData(Collections.singletonList(audioSpecificConfig))
                .build();

        // Format.equals compares field by field, so consecutive frames with the same header do not
        // resend the format.
        if (!audioFormat.equals(this.audioFormat)) {
            this.audioFormat = audioFormat;
            audioTrackOutput.format(audioFormat);
        }

        // Only the raw AAC payload goes to the track; the ADTS header was read into
        // adtsScratchBuffer and is never written.
        input.readFully(audioDataBuffer.getData(), 0, containerSize - 24 - ADTS_HEADER_SIZE);
        final int bytesWritten = containerSize - 24 - ADTS_HEADER_SIZE;
        // Called before the origin check so that a non-silent frame can set the origin and pass
        // that check in the same call.
        long framePTSDeltaUs = getAndUpdateAudioPts(framePts);
        assert (0 < bytesWritten);

        Log.d(TAG, "readAudioStream: bytesWritten: " + bytesWritten);
        Log.d(TAG, "readAudioStream: framePTSDeltaUs: " + framePTSDeltaUs);

        // sampleData reads from the buffer's position, so it is rewound to the start of the
        // payload.
        audioDataBuffer.setPosition(0);

        /*
         * we have to wait, till we are getting the first real frame from the source
         * since, until, it's not written, all the audio shall be ignored. Also, the frame, which
         * arrives before the first real frame, shall be added to {@link #droppedTillAudioSilenceFramePts}
         *
         * if we are not doing this, then, the audio PTS won't match the video PTS, since video
         * is already doing this code block, we will also add the same logic for audio too
         * */
        if (0 > absoluteSourceFramePts) {
            Log.d(TAG, "readAudioStream: ignoring read, since, first real frame isn't written");
            droppedTillAudioSilenceFramePts = framePts;
            return RESULT_CONTINUE;
        }

        // Each audio frame becomes one key-frame sample of bytesWritten bytes, ending with the
        // bytes just passed.
        audioTrackOutput.sampleData(audioDataBuffer, bytesWritten);
        audioTrackOutput.sampleMetadata(framePTSDeltaUs, C.BUFFER_FLAG_KEY_FRAME, bytesWritten, 0, null);

        Log.d(TAG, "readAudioStream: completed in: " + (System.currentTimeMillis() - readStartTime) + "ms");

        return RESULT_CONTINUE;
    }

    /* === Video Section === */

    @SuppressWarnings("ConstantConditions")
    private int readVideoStream(@NonNull final ExtractorInput input) throws IOException {
        // Reads one video container: the 24-byte header, then the whole payload of containerSize -
        // 24 bytes, then walks it one NAL unit at a time. Units other than SPS, PPS, SEI, IDR and
        // non-IDR slices are logged and dropped.
        final long readStartTime = System.currentTimeMillis();
        Log.d(TAG, "readVideoStream: started at: " + readStartTime);

        Objects.requireNonNull(videoTrackOutput, "videoTrackOutput");

        // Both buffers are rewound because they are reused for every container.
        videoScratchBuffer.setPosition(0);
        videoDataBuffer.setPosition(0);

        /*
         * NOTE: NEVER CHANGE THIS ORDER, AS LONG AS YOU'RE NOT CHANGING SIMPLE-CONTAINER FORMAT
         * */

        input.readFully(videoScratchBuffer.getData(), 0, 24);
        final int containerSize = videoScratchBuffer.readInt();
        final long framePts = videoScratchBuffer.readLong();
        final long frameDuration = videoScratchBuffer.readLong();
        final int mimeType = videoScratchBuffer.readInt();

        Log.d(TAG, "readVideoStream: containerSize: " + containerSize);
        Log.d(TAG, "readVideoStream: framePts: " + framePts);
        Log.d(TAG, "readVideoStream: frameDuration: " + frameDuration);
        Log.d(TAG, "readVideoStream: mimeType: " + mimeType);

        if (Config.DEBUG) {
            assert (mimeType == 0);
        } else {
            //we will allow it to continue ahead, the consequences will be video to get corrupt, but at least
            //we aren't crashing
            Log.w(TAG, "readVideoStream: ignoring mimeType, probably a bitstream error, mime: " + mimeType);
        }

        // Video needs only the 24-byte header, so containerSize 24 is accepted; it gives an empty
        // payload, and the loop leaves at once.
        checkContainerSize(input, containerSize, 24);
        videoDataBuffer.reset(containerSize - 24);

        Log.d(TAG, "readVideoStream: reading input");
        input.readFully(videoDataBuffer.getData(), 0, containerSize - 24);

        int nextNalUnitOffset = 0;
        final long frameProcessingStartTime = System.currentTimeMillis();
        while (true) {

            final byte[] data = videoDataBuffer.getData();
            final int bufferLimit = videoDataBuffer.limit();

            NalUnitUtil.clearPrefixFlags(firstNalUnitPrefixFlags);
            NalUnitUtil.clearPrefixFlags(secondNalUnitPrefixFlags);

            // Finds the next start-code prefix at or after nextNalUnitOffset; a result equal to
            // bufferLimit means none is left and ends the loop.
            final int offset = NalUnitUtil.findNalUnit(data, nextNalUnitOffset, bufferLimit, firstNalUnitPrefixFlags);
            if (offset >= bufferLimit) {
                break;
            }

            // The search for the following unit starts at the current header byte, past the
            // current prefix, so it cannot find the same prefix again; min keeps the start inside
            // the buffer.
            final int leastNextNalUnitOffset = Math.min(offset + NAL_START_CODE_LENGTH - 1, bufferLimit);

            // find the start of the following NAL unit, which marks the end of the current one
            nextNalUnitOffset = NalUnitUtil.findNalUnit(data, leastNextNalUnitOffset, bufferLimit, secondNalUnitPrefixFlags);

            Log.d(TAG, "readVideoStream: bufferLimit: " + bufferLimit);
            Log.d(TAG, "readVideoStream: offset: " + offset);
            Log.d(TAG, "readVideoStream: nextNalUnitOffset: " + nextNalUnitOffset);

            // Stops when the second search returns the same offset as the first.
            final boolean endOfInput = offset == nextNalUnitOffset;
            if (endOfInput) {
                break;
            }

            // Reads the low five bits of the header byte that follows the three-byte prefix.
            final int nalUnitType = NalUnitUtil.getNalUnitType(data, offset);

            Log.d(TAG, "readVideoStream: nalUnitType: " + nalUnitType);

            // skip the start code, the payload begins right after it
            int nalUnitLength;
            // Example: a prefix at 10 and the next prefix at 30 give startOffset 13,
            // nextNalUnitOffset 29 after the decrement, and length 16. If byte 29 is zero it
            // counts as the leading zero of a four-byte start code and is left out; otherwise it
            // is counted, giving 17. With no following prefix, 30 would be bufferLimit and the
            // last byte is counted unless it is zero.
            int startOffset = offset + NAL_START_CODE_LENGTH - 1;
            nextNalUnitOffset -= 1;
            nalUnitLength = nextNalUnitOffset - startOffset;

            if (0 != data[nextNalUnitOffset]) {
                //corner case, the last byte still belongs to this NAL unit
                nalUnitLength += 1;
            }

            // SPS and PPS are stored with their header byte and are never written as samples; they
            // become initialization data when the next IDR is output.
            if (H264_NAL_UNIT_TYPE_SPS == nalUnitType) {
                Log.d(TAG, "readVideoStream: sps length: " + nalUnitLength);
                spsDataBuffer.reset(nalUnitLength);
                System.arraycopy(data, startOffset, spsDataBuffer.getData(), 0, nalUnitLength);
                spsUpdated = true;
                continue;
            }

            if (H264_NAL_UNIT_TYPE_PPS == nalUnitType) {
                Log.d(TAG, "readVideoStream: pps length: " + nalUnitLength);
                ppsDataBuffer.reset(nalUnitLength);
                System.arraycopy(data, startOffset, ppsDataBuffer.getData(), 0, nalUnitLength);
                ppsUpdated = true;
                continue;
            }

            /*
             * we need SEI in order to rotate right
             * */
            if (H264_NAL_UNIT_SEI == nalUnitType) {
                Log.d(TAG, "readVideoStream: reading sei");

                final int SEI_PAYLOAD_TYPE_DISPLAY_ORIENTATION = 0x2F;
                // The SEI bytes are read as they stand: the header byte, then the payload type and
                // payload size, each taken from a single byte.
                byte[] rbsp = new byte[nalUnitLength];
                System.arraycopy(data, startOffset, rbsp, 0, nalUnitLength);

                ParsableBitArray seiBuffer = new ParsableBitArray(rbsp);
                final int nalHeader = seiBuffer.readBits(8);
                final int seiType = seiBuffer.readBits(8);
                final int payloadSize = seiBuffer.readBits(8);

                Log.d(TAG, "readVideoStream: nalHeader: " + nalHeader);
                Log.d(TAG, "readVideoStream: seiType: " + seiType);
                Log.d(TAG, "readVideoStream: payloadSize: " + payloadSize);

                if (SEI_PAYLOAD_TYPE_DISPLAY_ORIENTATION != seiType) {
                    Log.d(TAG, "readVideoStream: ignoring sei type: " + seiType);
                    continue;
                }

                // Reads the display-orientation fields: cancel flag, horizontal flip, vertical
                // flip, then a 16-bit anticlockwise rotation in units of 1/65536 of a turn; the
                // flips are logged and not applied.
                final int displayOrientationCancelFlag = seiBuffer.readBits(1);
                final int horFlip = seiBuffer.readBits(1);
                final int verFlip = seiBuffer.readBits(1);
                final int antiClockwiseRotation = seiBuffer.readBits(16);

                Log.d(TAG, "readVideoStream: displayRotationCancelFlag: " + displayOrientationCancelFlag);
                Log.d(TAG, "readVideoStream: ignoring horFlip: " + horFlip);
                Log.d(TAG, "readVideoStream: ignoring verFlip: " + verFlip);
                Log.d(TAG, "readVideoStream: rotation: " + antiClockwiseRotation);

                // Example: a rotation of 16384 gives 16384 * 360 / 65536 = 90 degrees
                // anticlockwise, stored as (360 - 90) % 360 = 270; the largest value, 65535 * 360,
                // still fits in an int.
                if (0x1 == displayOrientationCancelFlag) {
                    rotationDegrees = 0;
                } else {
                    // A rotation of 0 gives 0, not 360.
                    rotationDegrees = (360 - antiClockwiseRotation * 360 / 65536) % 360;
                }

                Log.d(TAG, "readVideoStream: rotationDegrees: " + rotationDegrees);

                continue;
            }

            if (H264_NAL_UNIT_TYPE_I_FRAME == nalUnitType) {

                /*
                 * we can't write the i-frame at an early stage, since, it doesn't contains SPS/PPS
                 * the decoder will crash, if it doesn't have the required SPS/PPS data
                 * */
                if (!spsUpdated || !ppsUpdated) {
                    Log.d(TAG, "readVideoStream: ignoring I-Frame");
                    Log.d(TAG, "readVideoStream: spsUpdated: " + spsUpdated);
                    Log.d(TAG, "readVideoStream: ppsUpdated: " + ppsUpdated);
                    continue;
                }

                // PTS is computed before the origin check, so the first non-silent IDR sets the
                // shared origin and is written in the same pass.
                final long framePTSDeltaUs = getAndUpdateVideoPts(framePts);

                /*
                 * we have to wait, till we are getting the first real frame from the source
                 * since, until, it's not written, all the video shall be ignored. Also, the frame, which
                 * arrives before the first real frame, shall be added to {@link #droppedTillVideoSilenceFramePts}
                 * */
                if (0 > absoluteSourceFramePts) {
                    Log.d(TAG, "readVideoStream: ignoring read, since, first real frame isn't written");
                    droppedTillVideoSilenceFramePts = framePts;
                    continue;
                }

                //update the sps and pps data.
                updateVideoSpsAndPps();
                // The format built from the stored SPS and PPS plus the current rotation is sent
                // before every IDR sample, so initialization data precedes each key frame.
                updateVideoNalU(videoDataBuffer, startOffset, nalUnitLength, framePTSDeltaUs, true);

                if (!firstIdrFrameWritten) {
                    Log.d(TAG, "readVideoStream: first IDR written");
                }

                // Set only after an IDR reaches the track, so P-frames that follow a dropped IDR
                // are dropped too.
                firstIdrFrameWritten = true;
                continue;
            }

            if (H264_NAL_UNIT_TYPE_NOT_I_FRAME == nalUnitType) {

                // P-frames before the first written IDR are dropped without touching PTS state.
                if (!firstIdrFrameWritten) {
                    Log.d(TAG, "readVideoStream: ignoring p-frame first i-frame not written yet");
                    continue;
                }

                final long framePTSDeltaUs = getAndUpdateVideoPts(framePts);

                /*
                 * we have to wait, till we are getting the first real frame from the source
                 * since, until, it's not written, all the video shall be ignored. Also, the frame, which
                 * arrives before the first real frame, shall be added to {@link #droppedTillVideoSilenceFramePts}
                 * */
                if (0 > absoluteSourceFramePts) {
                    Log.d(TAG, "readVideoStream: ignoring read, since, first real frame isn't written");
                    droppedTillVideoSilenceFramePts = framePts;
                    continue;
                }

                // Non-IDR slices go out as non-key samples; several slices in one container each
                // become a separate sample with the same PTS.
                updateVideoNalU(videoDataBuffer, startOffset, nalUnitLength, framePTSDeltaUs, false);
                continue;
            }

            Log.w(TAG, "read: ignoring illegal nalU type: " + nalUnitType);
        }

        Log.d(TAG, "readVideoStream: frameProcessing took: " + (System.currentTimeMillis() - frameProcessingStartTime) + "ms");
        Log.d(TAG, "readVideoStream: completed in: " + (System.currentTimeMillis() - readStartTime) + "ms");
        return RESULT_CONTINUE;
    }

    /**
     * Throws IOException when containerSize is below minSize or, if the input length is known,
     * when the containerSize - 24 bytes after the header would run past the end; e.g. length 1000
     * at position 900 rejects containerSize 125 and accepts 124.
     */
    private static void checkContainerSize(@NonNull final ExtractorInput input,
                                           final int containerSize,
                                           final int minSize) throws IOException {
        if (containerSize < minSize) {
            throw new IOException("invalid container size: " + containerSize);
        }
        final long length = input.getLength();
        if (length != C.LENGTH_UNSET && (long) containerSize - 24 > length - input.getPosition()) {
            throw new IOException("container size exceeds input: " + containerSize);
        }
    }

    /**
     * @param framePts - current frame's PTS.
     * @return valid frame PTS, even if the stream might have {@link #audioSilence}
     */
    private long getAndUpdateAudioPts(final long framePts) {

        /*
         * {@link #absoluteSourceFramePts} is only written, when we find the first real frame, so
         * we are checking here
         * */
        if (!audioSilence && 0 > absoluteSourceFramePts) {
            // The first non-silent audio frame sets the origin shared with video, unless a video
            // frame has already set it.
            absoluteSourceFramePts = framePts;
        }

        // Non-silent example: origin 5000 and frame 5040 give (5040 - 5000) * 1000 = 40000 us;
        // values below the origin clamp to 0.
        if (!audioSilence) {
            lastAudioFramePts = framePts;

            /*
             * we should reduce the absolute origin, since, exoplayer assumes the first frame will
             * always start from zero.
             * */
            return Math.max(0, framePts - absoluteSourceFramePts) * 1000; // 1ms to 1us
        }

        /*
         * while silent, continue from the last real frame, offset by the dropped silence:
         *
         * <pre>
         * PTS = (last_real_frame_pts - origin) + frame_pts - dropped_silence_frame_pts
         * </pre>
         * */
        final long prefixSilence = Math.max(0, lastAudioFramePts - absoluteSourceFramePts);
        return (prefixSilence + framePts - droppedTillAudioSilenceFramePts) * 1000; // 1ms to 1us
    }

    /**
     * @param framePts - current frame's PTS.
     * @return valid frame PTS, even if the stream might have {@link #videoSilence}
     */
    private long getAndUpdateVideoPts(final long framePts) {

        /*
         * {@link #absoluteSourceFramePts} is only written, when we find the first real frame, so
         * we are checking here
         * */
        if (!videoSilence && 0 > absoluteSourceFramePts) {
            // Video follows the audio rules with its own silence flag, last PTS and dropped PTS;
            // only the origin is shared, set by whichever track first sees a non-silent frame.
            absoluteSourceFramePts = framePts;
        }

        if (!videoSilence) {
            lastVideoFramePts = framePts;

            /*
             * we should reduce the absolute origin, since, exoplayer assumes the first frame will
             * always start from zero.
             * */
            return (Math.max(0, framePts - absoluteSourceFramePts) * 1000); // 1ms to 1us
        }

        /*
         * while silent, continue from the last real frame, offset by the dropped silence:
         *
         * <pre>
         * PTS = (last_real_frame_pts - origin) + frame_pts - dropped_silence_frame_pts
         * </pre>
         * */
        final long prefixSilence = Math.max(0, lastVideoFramePts - absoluteSourceFramePts);
        return (prefixSilence + framePts - droppedTillVideoSilenceFramePts) * 1000;
    }

    /**
     * Writes one NAL unit as one sample: the four-byte start code, then length bytes from
     * dataBuffer starting at the header byte, so the decoder receives Annex-B data; the sample
     * size counts both parts.
     */
    private void updateVideoNalU(
            @NonNull final ParsableByteArray dataBuffer,
            final int offset,
            final int length,
            final long ptsUs,
            final boolean isKeyFrame) {

        Log.d(TAG, "updateVideoNalU: offset: " + offset);
        Log.d(TAG, "updateVideoNalU: length: " + length);
        Log.d(TAG, "updateVideoNalU: isKeyFrame: " + isKeyFrame);

        nalStartCode.setPosition(0);
        dataBuffer.setPosition(offset);

        videoTrackOutput.sampleData(nalStartCode, NAL_START_CODE_LENGTH);
        videoTrackOutput.sampleData(dataBuffer, length);
        // Offset 0 ends the sample at the last byte just passed to sampleData.
        videoTrackOutput.sampleMetadata(
                ptsUs,
                isKeyFrame ? C.BUFFER_FLAG_KEY_FRAME : 0,
                length + NAL_START_CODE_LENGTH,
                0, null);
    }

    /**
     * Parses the stored SPS and PPS, each starting at its header byte, for size, aspect ratio and
     * codec string, then sends a full video format whose initialization data is the start code
     * plus SPS, followed by the start code plus PPS.
     */
    private void updateVideoSpsAndPps() {
        assert (spsUpdated);
        assert (ppsUpdated);

        // Both are parsed again on every written IDR, even when the stored bytes are unchanged;
        // the PPS result is only logged.
        final NalUnitUtil.SpsData spsData = NalUnitUtil.parseSpsNalUnit(spsDataBuffer.getData(), 0, spsDataBuffer.limit());
        final NalUnitUtil.PpsData ppsData = NalUnitUtil.parsePpsNalUnit(ppsDataBuffer.getData(), 0, ppsDataBuffer.limit());

        Log.d(TAG, "updateVideoSpsAndPps: videoWidth: " + spsData.width);
        Log.d(TAG, "updateVideoSpsAndPps: videoHeight: " + spsData.height);
        Log.d(TAG, "updateVideoSpsAndPps: aspectRatio: " + spsData.pixelWidthHeightRatio);
        Log.d(TAG, "updateVideoSpsAndPps: frameNumLength: " + spsData.frameNumLength);
        Log.d(TAG, "updateVideoSpsAndPps: ppsId: " + ppsData.picParameterSetId);
        Log.d(TAG, "updateVideoSpsAndPps: spsId: " + ppsData.seqParameterSetId);

        final byte[] spsInitData = new byte[NAL_START_CODE_LENGTH + spsDataBuffer.limit()];
        final byte[] ppsInitData = new byte[NAL_START_CODE_LENGTH + ppsDataBuffer.limit()];

        System.arraycopy(nalStartCode.getData(), 0, spsInitData, 0, NAL_START_CODE_LENGTH);
        System.arraycopy(spsDataBuffer.getData(), 0, spsInitData, NAL_START_CODE_LENGTH, spsDataBuffer.limit());

        System.arraycopy(nalStartCode.getData(), 0, ppsInitData, 0, NAL_START_CODE_LENGTH);
        System.arraycopy(ppsDataBuffer.getData(), 0, ppsInitData, NAL_START_CODE_LENGTH, ppsDataBuffer.limit());

        // The codec string comes from the SPS profile, constraint flags and level, and replaces
        // the fixed string set in init.
        final String codecs = CodecSpecificDataUtil.buildAvcCodecString(spsData.profileIdc, spsData.constraintsFlagsAndReservedZero2Bits, spsData.levelIdc);

        Log.d(TAG, "updateVideoSpsAndPps: using codecs: " + codecs);

        videoTrackOutput.format(new Format.Builder()
                .setId(VIDEO_TRACK_ID)
                .setSampleMimeType(MimeTypes.VIDEO_H264)
                .setCodecs(codecs)
                .setWidth(spsData.width)
                .setHeight(spsData.height)
                .setPixelWidthHeightRatio(spsData.pixelWidthHeightRatio)
                .setRotationDegrees(rotationDegrees)
                .setInitializationData(Arrays.asList(spsInitData, ppsInitData))
                .build());
    }

    /* === Dummy Callbacks Section === */
    @Override
    public void seek(long position, long timeUs) {
        // With an unseekable seek map, a seek request is only logged and all state is kept.
        Log.d(TAG, "seek: ignoring seek call: position: " + position + ", timeUs: " + timeUs);
    }

    @Override
    public void release() {
        Log.d(TAG, "release: no-op");
    }
}
