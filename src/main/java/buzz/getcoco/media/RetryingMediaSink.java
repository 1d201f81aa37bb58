/*
 * Sends locally produced frames on a transmit stream, with start and stop posted through
 * RetryingStreamHandler, which calls startStream and stopStream. Each onDataAvailable call copies
 * the data into a new Frame stamped with a running index and the wall-clock time. The frame is
 * sent only when the stream is STARTED and the disconnection flag, read under the shared read
 * lock, is true.
 */
package buzz.getcoco.media;

import android.util.Log;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReadWriteLock;

class RetryingMediaSink extends RetryingStreamHandler<TxStream> implements MediaSession.MediaSink {

    private static final String TAG = "RetryingMediaSink";

    @NonNull
    final private AtomicBoolean disconnectionFlag;
    @NonNull
    final private ReadWriteLock disconnectionLock;

    /**
     * Starts at -1 so the first frame gets index 0. It is incremented before the status check, so
     * skipped frames still use up an index.
     */
    private int frameIndex = -1;
    @NonNull
    final private TxStream stream;

    RetryingMediaSink(
            @NonNull final AtomicBoolean disconnectionFlag,
            @NonNull final ReadWriteLock disconnectionLock,
            @NonNull final TxStream stream) {

        super(stream, destroyedStream -> {});

        this.disconnectionFlag = disconnectionFlag;
        this.disconnectionLock = disconnectionLock;

        this.stream = stream;
    }

    @Override
    protected void startStream() {
        stream.create(this);
    }

    @Override
    protected void stopStream() {
        stream.destroy();
    }

    @Override
    public void onDataAvailable(final int mimeType, final int frameType, final int frameDuration, final ByteBuffer data) {

        ++frameIndex;
        final Stream.State status = stream.getStatus();
        if (Stream.State.STARTED != status) {
            Log.d(TAG, "sendData: ignoring send. Due to status: " + status);
            return;
        }

        final Frame f = new Frame.Builder()
                .setFrameIndex(frameIndex)
                .setFrameDuration(frameDuration)
                .setFramePts(System.currentTimeMillis())
                .setFrameType(frameType)
                .setMimeType(mimeType)
                .build(data.remaining());
        f.getData().put(data);

        // Session may disconnect at any time
        disconnectionLock.readLock().lock();
        try {
            if (!disconnectionFlag.get()) {
                Log.d(TAG, "ignoring send due to disconnection");
                return;
            }
            stream.sendData(f);
        } catch (Throwable tr) {
            // Any failure from sendData is logged and swallowed, so onDataAvailable never throws.
            Log.d(TAG, "onDataAvailable: race condition ?", tr);
        } finally {
            disconnectionLock.readLock().unlock();
        }

    } // onDataAvailable

    @Override
    public void start() {
        postStart();
    }

    @Override
    public void stop() {
        postStop();
    }

    @Override
    @NonNull
    public String toString() {
        return "RetryingMediaSink{" +
                "stream=" + stream +
                ", frameIndex=" + frameIndex +
                '}' + super.toString();
    }
} // RetryingMediaSink
