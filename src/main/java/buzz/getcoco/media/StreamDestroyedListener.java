/*
 * Callback through which a RetryingStreamHandler hands back its own stream when that stream ends.
 */
package buzz.getcoco.media;

import androidx.annotation.NonNull;

/**
 * Told when a stream ends from the far side.
 */
interface StreamDestroyedListener<T extends Stream> {
  void onStreamDestroyed(@NonNull T stream);
} // StreamDestroyedListener
