package com.renratro.hekarn.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.SizeF;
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
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class CameraViewManagersTest {
  private final ReactHost host = new ReactHost().add(new HekaRnPackage());

  /** Robolectric's activity context has no display, an app's has: the activity gets one. */
  @Before
  public void activityDisplay() throws Exception {
    Field base = ContextWrapper.class.getDeclaredField("mBase");
    base.setAccessible(true);
    Context context = (Context) base.get(host.activity);
    base.set(host.activity, context.createDisplayContext(context.getSystemService(DisplayManager.class).getDisplay(0)));
  }

  /** The view opens its rear camera, and the view system hands the preview its texture. */
  private View createWithRearCamera(String manager) throws Exception {
    shadowOf(host.context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
    ShadowStatFs.registerStats(host.context.getCacheDir(), 100_000, 100_000, 100_000);
    View view = host.createView(manager, 1, JavaOnlyMap.of("location", "rear"));
    TextureView preview = (TextureView) ((ViewGroup) view.findViewById(R.id.lnrlytPreviewView)).getChildAt(0);
    SurfaceTexture texture = new SurfaceTexture(0);
    preview.setSurfaceTexture(texture);
    preview.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 640, 480);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    return view;
  }

  private static void await(BooleanSupplier done) throws InterruptedException {
    for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertTrue(done.getAsBoolean());
  }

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
    Camera device = (Camera) field(field(view, "controller"), "mCamera");
    shadowOf(device).invokeAutoFocusCallback(true, device);
    photo.await(3000);

    assertNull(photo.rejected);
    String path = ((ReadableMap) photo.resolved).getString("filePath");
    assertTrue(path, new File(path.substring("file://".length())).length() > 0);
  }

  @Test
  public void videoViewOpensTheCameraOfItsLocationForVideoModule() throws Exception {
    CameraCharacteristics camera = ShadowCameraCharacteristics.newCameraCharacteristics();
    ShadowCameraCharacteristics c = shadowOf(camera);
    c.set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_BACK);
    c.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
    c.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
    c.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, false);
    c.set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, new SizeF(4f, 3f));
    c.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, new int[0]);
    c.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, new StreamConfigurationMap(
        new StreamConfiguration[] {new StreamConfiguration(0x22, 640, 480, false)}, new StreamConfigurationDuration[0],
        new StreamConfigurationDuration[0], null, null, null, null, null, null, null, null, null, null, null, null, null, null, false));
    shadowOf(host.context.getSystemService(CameraManager.class)).addCamera("0", camera);
    VideoView view = (VideoView) createWithRearCamera("VideoView");

    await(view::isCameraOpen);
  }

  @Test
  public void cameraViewShowsAnErrorForAnUnknownLocation() {
    View view = host.createView("CameraView", 1, JavaOnlyMap.of("location", "side"));

    assertEquals(View.VISIBLE, view.findViewById(R.id.tvError).getVisibility());
    assertEquals(0, ((ViewGroup) view.findViewById(R.id.lnrlytPreviewView)).getChildCount());
  }
}
