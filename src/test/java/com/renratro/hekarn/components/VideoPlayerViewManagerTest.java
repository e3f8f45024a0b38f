/*
 * Runs the VideoPlayerView manager with VideoPlayerModule through a ReactHost. Every module call
 * targets view tag 1 and waits up to 500 ms for its promise. Playing a file needs both the
 * filePath prop and the view's SurfaceTexture; the play promise stays pending until the texture
 * arrives. Pause before play and play of a missing file are both rejected, and the view shows its
 * error text.
 */
package com.renratro.hekarn.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.view.TextureView;
import android.view.View;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.Promise;
import com.renratro.hekarn.HekaRnPackage;
import com.renratro.hekarn.R;
import com.renratro.hekarn.modules.VideoPlayerModule;
import com.renratro.host.PromiseRecorder;
import com.renratro.host.ReactHost;
import java.io.File;
import java.nio.file.Files;
import java.util.function.BiConsumer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerViewManagerTest {
  private final ReactHost host = new ReactHost().add(new HekaRnPackage());
  /**
   * Module looked up from the same host the views are created in, so calls with tag 1 reach the
   * view made in each test.
   */
  private final VideoPlayerModule player = host.module("VideoPlayerModule");

  /**
   * Calls the module method with tag 1 and returns the recorder once it settles or the 500 ms wait
   * ends.
   */
  private PromiseRecorder call(BiConsumer<Integer, Promise> method) throws Exception {
    PromiseRecorder recorder = new PromiseRecorder();
    method.accept(1, recorder.promise);
    return recorder.await(500);
  }

  @Test
  public void playsTheFileOfItsPropOnceItsTextureIsThereThenPausesAndReplays() throws Exception {
    File file = new File(host.context.getCacheDir(), "heka-video.mp4");
    // A one-byte file, so the path exists on disk.
    Files.write(file.toPath(), new byte[] {0});
    // ShadowMediaPlayer plays only sources it has media info for; this registers a 1000 ms
    // duration for the file.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
    View view = host.createView("VideoPlayerView", 1, JavaOnlyMap.of("filePath", Uri.fromFile(file).toString()));
    TextureView texture = view.findViewById(R.id.vidVwVideoPlayer);

    PromiseRecorder play = call(player::play);
    // Without a texture, play waits instead of settling.
    assertFalse(play.settled);
    // Called directly because the shadow TextureView does not notify its listener itself; this
    // lets the pending play resolve.
    texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 100, 100);

    assertTrue(play.settled);
    assertNull(play.rejected);
    assertNull(call(player::pause).rejected);
    assertNull(call(player::replay).rejected);
  }

  @Test
  public void rejectsPauseBeforePlayAndPlayOfAMissingFile() throws Exception {
    View view = host.createView("VideoPlayerView", 1, JavaOnlyMap.of("filePath", "/no/such/video.mp4"));

    // Rejected because nothing has started playing yet.
    assertNotNull(call(player::pause).rejected);
    // Rejected because the prop path does not exist.
    assertNotNull(call(player::play).rejected);
    assertEquals(View.VISIBLE, view.findViewById(R.id.tvError).getVisibility());
  }
}
