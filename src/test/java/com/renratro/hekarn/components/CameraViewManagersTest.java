/*
 * Runs the React Native camera view managers and CameraModule inside a ReactHost that has
 * HekaRnPackage added, with Robolectric camera shadows. createWithRearCamera builds a view with
 * location "rear" and hands its TextureView preview a SurfaceTexture, since the shadow views do
 * not do that themselves. takePicture is tied to a view by its React tag, and the tests use tag 1
 * for the created view. Reflection reaches the controller's shadowed Camera so autofocus can be
 * completed. Further tests cover a rejected unknown tag, a VideoView opening its camera, and the
 * error text shown for an unknown location.
 */
package com.renratro.hekarn.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.hardware.camera2.CameraMetadata;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;
import com.renratro.hekarn.HekaRnPackage;
import com.renratro.hekarn.R;
import com.renratro.hekarn.modules.CameraModule;
import com.renratro.host.Phone;
import com.renratro.host.PromiseRecorder;
import com.renratro.host.ReactHost;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class CameraViewManagersTest {
  private final ReactHost host = new ReactHost().add(new HekaRnPackage());

  /** Robolectric's activity context has no display, an app's has: the activity gets one. */
  @Before
  public void activityDisplay() throws Exception {
    Phone.display(host.activity);
  }

  /** The view opens its rear camera, and the view system hands the preview its texture. */
  private View createWithRearCamera(String manager) throws Exception {
    shadowOf(host.context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
    // Registers block counts for the cache directory with ShadowStatFs, so space queries on that
    // path report 100,000 free and available blocks instead of none.
    ShadowStatFs.registerStats(host.context.getCacheDir(), 100_000, 100_000, 100_000);
    View view = host.createView(manager, 1, JavaOnlyMap.of("location", "rear"));
    // The preview is the first child of the lnrlytPreviewView container, and the cast fails if
    // that child is not a TextureView.
    TextureView preview = (TextureView) ((ViewGroup) view.findViewById(R.id.lnrlytPreviewView)).getChildAt(0);
    SurfaceTexture texture = new SurfaceTexture(0);
    preview.setSurfaceTexture(texture);
    preview.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 640, 480);
    // Advances the main looper 50 ms so camera opening and preview start, posted after the texture
    // arrives, can run.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    return view;
  }

  private static void await(BooleanSupplier done) throws InterruptedException {
    // Up to 300 tries of 10 ms, about 3 seconds, idling the main looper between tries.
    for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertTrue(done.getAsBoolean());
  }

  /**
   * Reads a private field by name, looking first in the object's own class and then in each
   * superclass in turn, because a field may be declared in a parent class; it fails with an
   * AssertionError once no superclass is left.
   */
  private static Object field(Object owner, String name) {
    for (Class<?> c = owner.getClass(); ; c = c.getSuperclass()) {
      try {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
      } catch (ReflectiveOperationException e) {
        if (c.getSuperclass() == null) throw new AssertionError(e);
      }
    }
  }

  @Test
  public void cameraViewShowsThePreviewThatTakePictureSavesAPhotoFrom() throws Exception {
    Camera.CameraInfo info = new Camera.CameraInfo();
    info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    ShadowCamera.addCameraInfo(0, info);
    CameraView view = (CameraView) createWithRearCamera("CameraView");
    assertTrue(view.isCameraOpen());

    PromiseRecorder photo = new PromiseRecorder();
    ((CameraModule) host.module("CameraModule")).takePicture(null, 1, photo.promise);
    shadowOf(Looper.getMainLooper()).idle();
    // The view's controller holds the shadowed Camera; completing its autofocus is what lets the
    // capture finish.
    Camera device = (Camera) field(field(view, "controller"), "mCamera");
    shadowOf(device).invokeAutoFocusCallback(true, device);
    photo.await(3000);

    assertNull(photo.rejected);
    String path = ((ReadableMap) photo.resolved).getString("filePath");
    assertTrue(path, new File(path.substring("file://".length())).length() > 0);
  }

  @Test
  public void takePictureRejectsATagWithNoCameraView() throws Exception {
    ShadowStatFs.registerStats(host.context.getCacheDir(), 100_000, 100_000, 100_000);
    PromiseRecorder photo = new PromiseRecorder();
    ((CameraModule) host.module("CameraModule")).takePicture(null, 42, photo.promise);
    photo.await(500);

    assertEquals("Camera view not found", photo.rejected.getString("message"));
  }

  @Test
  public void videoViewOpensTheCameraOfItsLocationForVideoModule() throws Exception {
    // Registers a rear camera for the video view to open.
    Phone.camera(0, CameraMetadata.LENS_FACING_BACK, false);
    VideoView view = (VideoView) createWithRearCamera("VideoView");

    // Opening is asynchronous here, so the test polls rather than asserting at once.
    await(view::isCameraOpen);
  }

  @Test
  public void cameraViewShowsAnErrorForAnUnknownLocation() {
    // "side" matches no location, so the view shows its error text and adds no preview child.
    View view = host.createView("CameraView", 1, JavaOnlyMap.of("location", "side"));

    assertEquals(View.VISIBLE, view.findViewById(R.id.tvError).getVisibility());
    assertEquals(0, ((ViewGroup) view.findViewById(R.id.lnrlytPreviewView)).getChildCount());
  }
}
