/*
 * Receives frames on an RxStream and passes each one to the DataListener set on it. Start and stop
 * are posted through RetryingStreamHandler, which calls startStream and stopStream.
 */
package buzz.getcoco.media;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

class RetryingMediaSource extends RetryingStreamHandler<RxStream> implements MediaSession.MediaSource {

    private static final String TAG = "RetryingMediaSource";

    /**
     * While this is null, incoming frames are dropped.
     */
    @Nullable private DataListener listener;

    final private RxStreamInfo streamInfo;
    final private RxStream stream;

    RetryingMediaSource(
            @NonNull final RxStreamInfo streamInfo,
            @NonNull final RxStream stream,
            @NonNull final StreamDestroyedListener<RxStream> streamDestroyedListener) {

        super(stream, streamDestroyedListener);

        this.stream = stream;
        this.streamInfo = streamInfo;
    }


    /**
     * Creates the RxStream from the stream info and sets the listener before any start, so frames
     * are delivered from the first one.
     */
    RetryingMediaSource(
            @NonNull final RxStreamInfo streamInfo,
            @NonNull final StreamDestroyedListener<RxStream> streamDestroyedListener,
            @NonNull final MediaSession.MediaSource.DataListener listener) {

        this(streamInfo, new RxStream(streamInfo), streamDestroyedListener);

        setListener(listener);
    }

    /**
     * NodeDataSource compares this value to find which stream a source is attached to.
     */
    RxStreamInfo getStreamInfo() {
        return streamInfo;
    }

    RxStream getStream() {
        return stream;
    }

    @Override
    public void setListener(@Nullable MediaSession.MediaSource.DataListener listener) {
        this.listener = listener;
    }

    @Override
    protected void startStream() throws Stream.StateException {
        stream.start(this);
    }

    @Override
    protected void stopStream() {
        stream.stop();
    }

    @Override
    public void stop() {
        Log.d(TAG, "stop: stopping");
        postStop();
    }

    @Override
    public void start() {
        Log.d(TAG, "start: starting");
        postStart();
    }

    @Override
    public void onStreamDataReceived(Frame frame) {

        if (null == listener) {
            Log.d(TAG, "onStreamDataReceived: ignoring call, listener unset");
            return;
        }
        listener.onFrameAvailable(frame);
    } // onStreamDataReceived

    @Override
    @NonNull
    public String toString() {
        return "RetryingMediaSource{" +
                "stream=" + stream +
                ", listener=" + listener +
                '}' + super.toString();
    }
} // RetryingMediaSource
