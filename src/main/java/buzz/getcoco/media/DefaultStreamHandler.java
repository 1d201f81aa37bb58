/*
 * Base handler that forwards start, stop and encoded data to the MediaSink most recently set
 * through onSinkUpdated. The sink must be set before any of these calls. The check is only an
 * assert, so with assertions disabled a missing sink surfaces as a NullPointerException.
 */
package buzz.getcoco.media;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;

import java.nio.ByteBuffer;

public abstract class DefaultStreamHandler implements MediaSession.StreamHandler {
  private MediaSession.MediaSink sink;

  protected DefaultStreamHandler() {
    // empty
  }

  private void ensureCorrectState() {
    assert null != sink : "sink unset";
  }

  @CallSuper
  @Override
  public void start() {
    ensureCorrectState();
    sink.start();
  }

  @CallSuper
  @Override
  public void stop() {
    ensureCorrectState();
    sink.stop();
  }

  protected final void onDataAvailable(int mimeType, int frameType, int frameDuration, ByteBuffer data) {
    ensureCorrectState();
    sink.onDataAvailable(mimeType, frameType, frameDuration, data);
  }

  @Override
  public final void onSinkUpdated(@NonNull MediaSession.MediaSink sink) {
    this.sink = sink;
  }
}
