/*
 * Runs two MediaSessions in one process: node 1 sends its microphone through MicStreamHandler, and
 * node 2 plays it with ExoPlayer and StreamExtractor. Robolectric shadows supply a copying AAC
 * encoder and decoder and a microphone that returns silence. Node 2 waits to see node 1, then
 * builds a data source factory that wraps the node's own factory and counts bytes. It then plays
 * the node's URI until tracks appear and bytes have flowed. The await helper drives the main
 * looper while polling, so the player's callbacks get delivered.
 */
package example;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;

import androidx.annotation.NonNull;

import buzz.getcoco.media.MediaSession;
import buzz.getcoco.media.MicStreamHandler;
import buzz.getcoco.media.Node;
import buzz.getcoco.media.StreamExtractor;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.TransferListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * Node 1 sends its microphone; node 2 plays it in ExoPlayer, as an app would. Run it with
 * {@code mvn -B test -Dtest=LoopbackExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class LoopbackExample {

  @Test
  public void nodeTwoPlaysNodeOnesMicrophone() throws Exception {
    // Stand-ins under Robolectric: an AAC encoder and decoder that copy their input, and a
    // microphone that gives silence at the pace of a real one.
    ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC,
        new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
    // The decoder must also be listed in ShadowMediaCodecList with an AAC capability so that
    // ExoPlayer's codec lookup finds it. addDecoder then gives the codec of that name its copying
    // behaviour.
    final MediaFormat aac = new MediaFormat();
    aac.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC);
    ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
        .setName("stand-in.aac.decoder")
        .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(aac).build())
        .build());
    ShadowMediaCodec.addDecoder("stand-in.aac.decoder",
        new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
    // Each read sleeps 20 ms and then returns 640 zero bytes, ignoring sizeInBytes and isBlocking,
    // so the capture thread is paced by the sleep.
    ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
      @Override
      public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
        try {
          Thread.sleep(20);
        } catch (InterruptedException e) {
          // Restores the interrupt flag that catching the exception cleared, so the reading thread
          // can still see the interrupt.
          Thread.currentThread().interrupt();
        }
        buffer.put(new byte[640]);
        return 640;
      }
    });

    final MediaSession node1 = new MediaSession("example", 1, 1);
    final MediaSession node2 = new MediaSession("example", 1, 2);
    node1.addStreamHandler(new MicStreamHandler.Builder("mic"));
    // Discovery is not immediate, so node 2 polls until its node list is non-empty; the test then
    // takes the first node in that list as node 1.
    assertTrue("node 2 sees node 1", await(() -> !node2.getNodes().isEmpty()));
    final Node node = node2.getNodes().iterator().next();
    System.out.println("node 2 plays: " + node);

    final AtomicLong bytes = new AtomicLong();
    final TransferListener byteCounter = new TransferListener() {
      @Override
      public void onTransferInitializing(@NonNull DataSource source, @NonNull DataSpec dataSpec, boolean isNetwork) {
      }

      @Override
      public void onTransferStart(@NonNull DataSource source, @NonNull DataSpec dataSpec, boolean isNetwork) {
      }

      @Override
      public void onBytesTransferred(@NonNull DataSource source, @NonNull DataSpec dataSpec, boolean isNetwork,
                                     int bytesTransferred) {
        bytes.addAndGet(bytesTransferred);
      }

      @Override
      public void onTransferEnd(@NonNull DataSource source, @NonNull DataSpec dataSpec, boolean isNetwork) {
      }
    };
    // Every source the player creates is wrapped, so the counter sees all bytes that pass through
    // the node's data sources.
    final DataSource.Factory dataSourceFactory = () -> {
      final DataSource source = node.getDataSourceFactory().createDataSource();
      source.addTransferListener(byteCounter);
      return source;
    };

    final ExoPlayer player = new ExoPlayer.Builder(RuntimeEnvironment.getApplication()).build();
    // Starts at Tracks.EMPTY so that the polling condition calls isEmpty on a real value, not
    // null, before the first onTracksChanged.
    final AtomicReference<Tracks> tracks = new AtomicReference<>(Tracks.EMPTY);
    player.addListener(new Player.Listener() {
      @Override
      public void onTracksChanged(@NonNull Tracks changed) {
        tracks.set(changed);
      }
    });
    // ProgressiveMediaSource opens the node's URI through the wrapped factory and hands the
    // received bytes to the extractor that StreamExtractor.Factory makes.
    player.setMediaSource(new ProgressiveMediaSource.Factory(dataSourceFactory, new StreamExtractor.Factory())
        .createMediaSource(MediaItem.fromUri(node.getId().toUri())));
    player.prepare();
    player.play();
    // Waits until tracks are known and more than 10,000 bytes have passed; the result is not used,
    // and the assertions below decide the outcome.
    await(() -> !tracks.get().isEmpty() && 10_000 < bytes.get());

    for (Tracks.Group group : tracks.get().getGroups()) {
      System.out.println("track: " + group.getTrackFormat(0));
    }
    System.out.println("bytes through node 1's data source: " + bytes.get());
    assertFalse(tracks.get().isEmpty());
    assertTrue(0 < bytes.get());

    // The player is released first, so it stops reading before the sessions it reads from are
    // closed.
    player.release();
    node1.close();
    node2.close();
  }

  /**
   * Idles the main looper, where the player reports, until the condition holds or 10 s pass.
   */
  private static boolean await(@NonNull BooleanSupplier condition) throws InterruptedException {
    // The condition and the 10 s limit are checked each round. Idling the main looper for 10 ms
    // runs the player callbacks queued there, which Robolectric does not run on its own, and the
    // sleep gives the other threads time. The final check means a condition met right at the
    // deadline still counts.
    final long deadline = System.currentTimeMillis() + 10_000;
    while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
      ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
      Thread.sleep(10);
    }
    return condition.getAsBoolean();
  }
}
