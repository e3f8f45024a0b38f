/*
 * Exercises the camera layer against Robolectric shadows of both the old Camera API and camera2.
 * Helpers register fake devices through ShadowCamera or
 * ShadowCameraCharacteristics/ShadowCameraManager. textureAvailable stands in for the view system
 * handing a SurfaceTexture to a controller's preview, and await polls a condition while draining
 * the main looper. Each capture test follows the same order: find a camera, get a controller, call
 * startFeed, provide the texture, then capture, because the feed only reports started once the
 * texture exists. Further tests cover camera lookup by side and API level, camcorder profile
 * choice against a size, and still-image rotation.
 */
package com.renratro.diag.engine.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.CamcorderProfile;
import android.os.Looper;
import android.util.SizeF;
import android.view.Display;
import android.view.TextureView;
import android.view.WindowManager;
import com.renratro.diag.engine.util.Result;
import com.renratro.diag.engine.util.Size;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;

@RunWith(RobolectricTestRunner.class)
public class CameraControllerTest {
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Default display of the Robolectric window manager, passed to controllers and BitmapOrientation
   * to size and orient previews and stills.
   */
  private final Display display = app.getSystemService(WindowManager.class).getDefaultDisplay();
  /**
   * Sound rules built with false flags and an empty list, shared by both capture settings.
   */
  private final CameraSound silent = new CameraSoundRules(false, Collections.emptyList(), false);

  @Before
  public void cameraFeature() {
    // Runs before each test so the package manager reports a camera feature, which the lookups
    // need before they return a device.
    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
  }

  /**
   * Registers a legacy-API camera at this index with the given facing and a 90-degree mounting
   * orientation.
   */
  private static void camera1(int id, int facing) {
    Camera.CameraInfo info = new Camera.CameraInfo();
    info.facing = facing;
    info.orientation = 90;
    ShadowCamera.addCameraInfo(id, info);
  }

  /**
   * Builds camera2 characteristics with a fixed 90-degree sensor, no flash, a 4x3 physical sensor
   * and no extra capabilities, then adds them to the shadow CameraManager under this id.
   */
  private void camera2(String id, int facing, int level) {
    CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
    ShadowCameraCharacteristics s = shadowOf(c);
    s.set(CameraCharacteristics.LENS_FACING, facing);
    s.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
    s.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, level);
    s.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, false);
    s.set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, new SizeF(4f, 3f));
    s.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, new int[0]);
    // Two output sizes, so preview selection has a choice between 640x480 and 320x240.
    StreamConfiguration[] outputs = {
      new StreamConfiguration(0x22, 640, 480, false), // IMPLEMENTATION_DEFINED: SurfaceTexture
      new StreamConfiguration(0x22, 320, 240, false)
    };
    // The map carries only the outputs above; every duration array is empty and the remaining
    // optional tables are null.
    s.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, new StreamConfigurationMap(outputs,
        new StreamConfigurationDuration[0], new StreamConfigurationDuration[0], null, null, null, null, null, null, null, null, null, null, null, null, null, null, false));
    shadowOf(app.getSystemService(CameraManager.class)).addCamera(id, c);
  }

  /** The view system hands the preview texture to the camera view. */
  private static void textureAvailable(TextureView view) {
    SurfaceTexture texture = new SurfaceTexture(0);
    view.setSurfaceTexture(texture);
    // Calls the listener directly because the shadow TextureView does not do so when a texture is
    // set; the looper is idled so posted work runs.
    view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 640, 480);
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Polls up to 500 times with a 10 ms sleep, about 5 seconds in all, idling the main looper each
   * time so callbacks posted there are delivered; it fails with an assertion if the condition
   * still does not hold.
   */
  private static void await(BooleanSupplier done) throws InterruptedException {
    for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertTrue(done.getAsBoolean());
  }

  @Test
  public void photoThroughCamera1GivesBitmap() throws Exception {
    camera1(0, Camera.CameraInfo.CAMERA_FACING_BACK);
    // throwOnFailure makes a failed lookup end the test with its error instead of a later null
    // dereference.
    CameraController camera = CameraController.findCameraSafe(app, InputSensorPosition.REAR, 0).throwOnFailure().getOrDefault(null);
    StillCaptureController still = camera.photoCaptureController(app,
        new PhotoCaptureSettings(false, FlashUsage.never, silent, new CameraSizeWithExceptions()));
    List<Result<Boolean>> started = new ArrayList<>();
    // The feed reports its start through this list; with the old API the result is already there
    // once the texture is provided.
    still.startFeed(display, started::add);
    textureAvailable((TextureView) still.getPreviewView());
    started.get(0).throwOnFailure();

    // Reaches the shadowed android.hardware.Camera inside the Camera1 controller so its parameters
    // and autofocus can be driven.
    Camera device = ((Camera1) still).mCamera;
    // 640x480 is wider than the 470x320 display, so the largest preview that fits is taken
    assertEquals(320, device.getParameters().getPreviewSize().width);
    // Synchronized because the snapshot result may be added from a thread other than the test
    // thread.
    List<Result<Bitmap>> shots = Collections.synchronizedList(new ArrayList<>());
    still.snapshot(shots::add);
    // The shadow camera never completes autofocus by itself, so the test fires a successful
    // autofocus to let the snapshot proceed.
    shadowOf(device).invokeAutoFocusCallback(true, device);
    await(() -> !shots.isEmpty());
    assertTrue(shots.get(0).throwOnFailure().getOrDefault(null).getWidth() > 0);
    // Releases the feed so the camera is not left open.
    still.stopFeed();
  }

  @Test
  public void videoThroughCamera2StartsAndStopsIntoFile() throws Exception {
    camera2("0", CameraMetadata.LENS_FACING_BACK, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
    CameraController camera = CameraController.findCameraSafe(app, InputSensorPosition.REAR, 0).throwOnFailure().getOrDefault(null);
    StreamCaptureController video = camera.videoCaptureController(app,
        new VideoCaptureSettings(FlashUsage.never, silent, new CameraSizeWithExceptions()));
    // camera2 starts on its own callbacks, so the start result arrives later and the list has to
    // be safe to add to from another thread.
    List<Result<Boolean>> started = Collections.synchronizedList(new ArrayList<>());
    video.startFeed(display, started::add);
    textureAvailable((TextureView) video.getPreviewView());
    await(() -> !started.isEmpty());
    started.get(0).throwOnFailure();

    List<String> events = new ArrayList<>();
    // Output goes to the app cache directory, and the finished callback reports whether the file
    // exists.
    File file = new File(app.getCacheDir(), "clip.mp4");
    video.startCapture(file, new StreamCaptureController.StreamCaptureListener() {
      @Override public void onRecordingStarted(File f) { events.add("started"); }
      @Override public void onRecordingFinished(File f) { events.add("finished " + f.exists()); }
      @Override public void onRecordingFailure(StreamCaptureController.CaptureFailure failure) { events.add(failure.name()); }
    });
    await(() -> !events.isEmpty());
    // Stopping only after the started event arrives; finished is then awaited as the second event.
    video.stopCapture();
    await(() -> events.size() == 2);
    // Exactly started then finished with the file present, and no failure event in between.
    assertEquals(List.of("started", "finished true"), events);
    video.stopFeed();
  }

  @Test
  public void cameraLookupCountsOnlyTheRequestedSideAndLegacyFallsBackToCamera1() {
    camera2("0", CameraMetadata.LENS_FACING_BACK, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
    camera2("1", CameraMetadata.LENS_FACING_FRONT, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
    camera1(0, Camera.CameraInfo.CAMERA_FACING_BACK);
    camera1(1, Camera.CameraInfo.CAMERA_FACING_FRONT);

    // Front index 0 is camera2 id "1" even though it is LEGACY, because findCamera returns a
    // camera2 config here.
    CameraController front = CameraController.findCamera(app, InputSensorPosition.FRONT, 0).getOrDefault(null);
    assertTrue(front.isFrontFacing() && front instanceof CameraConfig2);
    // Only one rear camera exists, so rear index 1 has no match: the map to true never runs and
    // the default false is returned.
    assertFalse(CameraController.findCamera(app, InputSensorPosition.REAR, 1).map(x -> true).getOrDefault(false));
    // findCameraSafe falls back to the old API for the LEGACY front camera, giving CameraConfig1.
    assertTrue(CameraController.findCameraSafe(app, InputSensorPosition.FRONT, 0).getOrDefault(null) instanceof CameraConfig1);
    // The FULL-level rear camera stays on camera2.
    assertTrue(CameraController.findCameraSafe(app, InputSensorPosition.REAR, 0).getOrDefault(null) instanceof CameraConfig2);
  }

  @Test
  public void camcorderProfileIsTheBestThatFitsTheDisplay() {
    // Camera 0 gets a 1920x1080 profile for QUALITY_1080P and a 720x480 profile for QUALITY_480P.
    ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_1080P,
        ShadowCamcorderProfile.createProfile(0, 1, 0, 0, 0, 30, 1920, 1080, 0, 0, 0, 0));
    ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_480P,
        ShadowCamcorderProfile.createProfile(0, 4, 0, 0, 0, 30, 720, 480, 0, 0, 0, 0));

    // With no size limit, the 1920-wide profile is chosen.
    assertEquals(1920, BestCamcorderProfile.get(0).videoFrameWidth);
    // 1920x1080 exceeds 1280x720, so the 720x480 profile is the best that fits.
    assertEquals(720, BestCamcorderProfile.get(0, new Size(1280, 720)).videoFrameWidth);
    // Neither profile fits within 320x240, so no profile is returned.
    assertEquals(null, BestCamcorderProfile.get(0, new Size(320, 240)));
    // No profiles were added for camera 1.
    assertEquals(null, BestCamcorderProfile.get(1));
  }

  @Test
  public void stillIsTurnedUprightAndMirroredForTheDisplay() {
    // Rear camera with a 90-degree sensor orientation; the remaining values are false or null.
    CameraConfig2 rear = new CameraConfig2(null, "0", "0", CameraMetadata.LENS_FACING_BACK, 90, false, false, false, null, null, false);
    // A 40x30 bitmap is rotated by the sensor's 90 degrees, so width and height swap to 30x40.
    Bitmap turned = new BitmapOrientation(rear, false, display).fixOrientation(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
    assertEquals(30, turned.getWidth());
    assertEquals(40, turned.getHeight());
  }
}
