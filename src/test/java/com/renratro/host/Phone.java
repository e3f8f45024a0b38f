package com.renratro.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.biometrics.BiometricManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.hardware.display.DisplayManager;
import android.hardware.fingerprint.FingerprintManager;
import android.media.MediaRecorder;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.speech.RecognitionService;
import android.telephony.TelephonyManager;
import android.util.SizeF;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBatteryManager;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.util.DataSource;

/**
 * The example's phone: what Robolectric's bare device lacks and a phone has, set through Robolectric's shadows. A SIM,
 * a charging battery, free storage, a rear camera with flash and a legacy front camera (Camera1 and Camera2), a media
 * player that plays any existing file, the sensors, a speech recognition service and a fingerprint sensor with a
 * finger enrolled.
 */
public final class Phone {
  /** Each sensor by name, and what it reads: a phone lying still in a lit room until a {@link #set} says otherwise. */
  private static final Map<String, Sensor> sensors = new LinkedHashMap<>();
  /**
   * Insertion order, so each tick sends the sensors' events in the order setUp added them.
   */
  private static final Map<Sensor, float[]> readings = new LinkedHashMap<>();

  private Phone() {}

  /** Before the packages create their modules: some look their hardware up once. */
  static void setUp() {
    Application app = RuntimeEnvironment.getApplication();
    ShadowTelephonyManager telephony = shadowOf(app.getSystemService(TelephonyManager.class));
    telephony.setSimState(TelephonyManager.SIM_STATE_READY);
    telephony.setSimOperatorName("Acme Mobile");
    telephony.setSimCountryIso("fi");
    telephony.setNetworkOperatorName("Acme Mobile");

    // Sticky, so a receiver registered later for ACTION_BATTERY_CHANGED still gets it: 80 of 100
    // is 80%, 4200 mV, and 290 tenths of a degree is 29.0 °C.
    app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
        .putExtra(BatteryManager.EXTRA_PRESENT, true)
        .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100)
        .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
        .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB)
        .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD)
        .putExtra(BatteryManager.EXTRA_VOLTAGE, 4200).putExtra(BatteryManager.EXTRA_TEMPERATURE, 290)
        .putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion"));
    // These agree with the broadcast, so both ways of reading the battery see 80% and charging;
    // 3,200,000 µAh is 3200 mAh and 500,000 µA is 500 mA.
    ShadowBatteryManager battery = shadowOf(app.getSystemService(BatteryManager.class));
    battery.setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80);
    battery.setIntProperty(BatteryManager.BATTERY_PROPERTY_STATUS, BatteryManager.BATTERY_STATUS_CHARGING);
    battery.setIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER, 3_200_000);
    battery.setIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_AVERAGE, 450_000);
    battery.setIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, 500_000);

    // 64 GB, 20 GB free, wherever a file goes
    ShadowStatFs.registerStats("/", 16_000_000, 5_000_000, 5_000_000);

    // Without these, modules that check a feature before using its hardware would report it
    // absent.
    for (String feature : new String[] {PackageManager.FEATURE_CAMERA, PackageManager.FEATURE_CAMERA_FRONT,
        PackageManager.FEATURE_CAMERA_FLASH, PackageManager.FEATURE_FINGERPRINT, PackageManager.FEATURE_MICROPHONE}) {
      shadowOf(app.getPackageManager()).setSystemFeature(feature, true);
    }
    // Ids 0 and 1 serve both as Camera1 indices and as Camera2 id strings, so both APIs see the
    // same two cameras.
    camera(0, CameraMetadata.LENS_FACING_BACK, true);
    camera(1, CameraMetadata.LENS_FACING_FRONT, false);
    // A file that exists lasts 3000 ms and prepares at once; any other source gets no media info.
    ShadowMediaPlayer.setMediaInfoProvider(source -> exists(source) ? new ShadowMediaPlayer.MediaInfo(3000, 0) : null);

    // The maps are static and outlive a test, so they are emptied before this setUp adds its
    // sensors again.
    sensors.clear();
    readings.clear();
    // A phone flat and still: gravity on z only (about 9.81 m/s²), no rotation, 300 lux, 1013.25
    // hPa, 21 °C and 45% humidity.
    sensor("accelerometer", Sensor.TYPE_ACCELEROMETER, 0f, 0f, SensorManager.GRAVITY_EARTH);
    sensor("gyroscope", Sensor.TYPE_GYROSCOPE, 0f, 0f, 0f);
    sensor("magnetic_field", Sensor.TYPE_MAGNETIC_FIELD, 22f, 5f, -40f);
    sensor("light", Sensor.TYPE_LIGHT, 300f);
    // Proximity reads its full range of 5, which apps take as nothing near.
    sensor("proximity", Sensor.TYPE_PROXIMITY, 5f);
    sensor("pressure", Sensor.TYPE_PRESSURE, SensorManager.PRESSURE_STANDARD_ATMOSPHERE);
    sensor("ambient_temperature", Sensor.TYPE_AMBIENT_TEMPERATURE, 21f);
    sensor("relative_humidity", Sensor.TYPE_RELATIVE_HUMIDITY, 45f);

    recognitionService();

    ShadowFingerprintManager fingerprint = Shadow.extract(app.getSystemService(FingerprintManager.class));
    fingerprint.setIsHardwareDetected(true);
    // One enrolled finger, so the fingerprint manager reports hardware present and a fingerprint
    // enrolled.
    fingerprint.setDefaultFingerprints(1);
    ((ShadowBiometricManager) Shadow.extract(app.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
  }

  /** A speech recognition service, which android.speech.SpeechRecognizer finds. */
  public static void recognitionService() {
    // Only the component is set: SpeechRecognizer finds a recognizer when some service answers
    // RecognitionService.SERVICE_INTERFACE.
    ResolveInfo recognizer = new ResolveInfo();
    recognizer.serviceInfo = new ServiceInfo();
    recognizer.serviceInfo.packageName = "com.example.recognizer";
    recognizer.serviceInfo.name = "com.example.recognizer.RecognitionService";
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
        .addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), recognizer);
  }

  /** The activity gets the phone's display, as an app's has (Robolectric's activity context has none). */
  public static void display(Activity activity) throws ReflectiveOperationException {
    // Reflection on a framework field: if mBase is renamed, this throws NoSuchFieldException.
    Field base = ContextWrapper.class.getDeclaredField("mBase");
    base.setAccessible(true);
    Context context = (Context) base.get(activity);
    // The activity's own base is swapped, so every later getSystemService or display lookup on it
    // goes through display 0, the default display.
    base.set(activity, context.createDisplayContext(context.getSystemService(DisplayManager.class).getDisplay(0)));
  }

  /** One camera for Camera1 and Camera2, its characteristics as complete as CameraConfig2 needs them. */
  public static void camera(int id, int facing, boolean flash) {
    // Camera1 and Camera2 get the same facing and an orientation of 90, so a module sees one
    // camera through either API.
    Camera.CameraInfo info = new Camera.CameraInfo();
    info.facing = facing == CameraMetadata.LENS_FACING_BACK ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
    info.orientation = 90;
    ShadowCamera.addCameraInfo(id, info);
    CameraCharacteristics camera = ShadowCameraCharacteristics.newCameraCharacteristics();
    ShadowCameraCharacteristics c = shadowOf(camera);
    c.set(CameraCharacteristics.LENS_FACING, facing);
    c.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
    // the front camera is a legacy one, which the diagnostics run through Camera1
    c.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, facing == CameraMetadata.LENS_FACING_BACK
        ? CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL : CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
    c.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);
    // A 4 × 3 mm sensor, the same 4:3 shape as the 640×480 streams.
    c.set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, new SizeF(4f, 3f));
    // An empty array, so code that loops over the capabilities finds none instead of getting null.
    c.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, new int[0]);
    StreamConfiguration[] outputs = { // 0x22: a SurfaceTexture (the preview), 0x21: JPEG
      new StreamConfiguration(0x22, 640, 480, false), new StreamConfiguration(0x21, 640, 480, false)};
    // Only 640×480 is offered, for the preview and for JPEG, with no frame durations.
    c.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, new StreamConfigurationMap(outputs,
        new StreamConfigurationDuration[0], new StreamConfigurationDuration[0], null, null, null, null, null, null, null,
        null, null, null, null, null, null, null, false));
    // Registered under the Camera1 index as a string, the id Camera2 callers will ask for.
    shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager.class)).addCamera(String.valueOf(id), camera);
  }

  /** The phone's Camera1 device: it focuses at once and takes a JPEG of its picture size, where Robolectric's has none. */
  @Implements(Camera.class)
  public static class ShadowPhoneCamera extends ShadowCamera {
    @RealObject private Camera camera;

    @Implementation
    @Override
    protected void autoFocus(Camera.AutoFocusCallback callback) {
      super.autoFocus(callback);
      // Called before autoFocus returns, on the caller's thread, and always with success.
      callback.onAutoFocus(true, camera);
    }

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
      // The JPEG has the size the caller set in the parameters; a uniform grey picture at quality
      // 90.
      Camera.Size size = camera.getParameters().getPictureSize();
      Bitmap picture = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
      picture.eraseColor(Color.GRAY);
      ByteArrayOutputStream data = new ByteArrayOutputStream();
      picture.compress(Bitmap.CompressFormat.JPEG, 90, data);
      // Only the jpeg callback is called, never shutter or raw, so a null jpeg callback throws.
      jpeg.onPictureTaken(data.toByteArray(), camera);
    }
  }

  /** The phone's recorder: stopped, its output file is there, where Robolectric's writes none. */
  @Implements(MediaRecorder.class)
  public static class ShadowPhoneRecorder extends ShadowMediaRecorder {
    @Implementation
    @Override
    protected void stop() {
      super.stop();
      try {
        // Only after super.stop(), and only when an output path was set; an existing file is left
        // as it is, and a new one is empty.
        if (getOutputPath() != null) new File(getOutputPath()).createNewFile();
      } catch (IOException e) {
        // stop() can't declare IOException, so a failure such as a missing directory is rethrown
        // unchecked.
        throw new IllegalStateException(e);
      }
    }
  }

  /** A touch event of this action with a finger at each (x, y) pair, the fingers numbered from 0. */
  public static MotionEvent touchEvent(int action, float... xy) {
    // An odd count drops the last value: 5 floats give 2 fingers.
    int count = xy.length / 2;
    MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
    MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
    for (int i = 0; i < count; i++) {
      properties[i] = new MotionEvent.PointerProperties();
      // Pointer ids equal their indices; for ACTION_POINTER_DOWN or UP the caller must put the
      // pointer index into the action itself.
      properties[i].id = i;
      coords[i] = new MotionEvent.PointerCoords();
      coords[i].x = xy[2 * i];
      coords[i].y = xy[2 * i + 1];
    }
    // Down time and event time are both now, so each event stands as if its gesture began with it.
    long time = SystemClock.uptimeMillis();
    return MotionEvent.obtain(time, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
  }

  /** Whether the file of this path or file: URI is there (DataSource keeps it in a private field). */
  private static boolean exists(DataSource source) {
    try {
      Field field = DataSource.class.getDeclaredField("dataSource");
      field.setAccessible(true);
      return new File(((String) field.get(source)).replaceFirst("^file://", "")).exists();
    } catch (ReflectiveOperationException e) {
      // A renamed field means the test setup itself is broken, so this fails loudly rather than
      // reporting false.
      throw new AssertionError(e);
    }
  }

  private static void sensor(String name, int type, float... reading) {
    Sensor sensor = ShadowSensor.newInstance(type);
    // Every other sensor gets a range of 1000, so a reading set above that is outside its range.
    shadowOf(sensor).setMaximumRange(type == Sensor.TYPE_PROXIMITY ? 5f : 1000f);
    shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager.class)).addSensor(sensor);
    // A name added twice keeps both sensors registered and both in readings; only the newer can be
    // reached by name.
    sensors.put(name, sensor);
    readings.put(sensor, reading);
  }

  /** What this sensor reads from now on; false if the phone has no sensor of that name. */
  static boolean set(String name, float... reading) {
    Sensor sensor = sensors.get(name);
    // The caller's array is kept, not copied: changing it later changes what later ticks send.
    if (sensor != null) readings.put(sensor, reading);
    return sensor != null;
  }

  static Iterable<String> sensorNames() {
    return sensors.keySet();
  }

  /**
   * What the phone does as time passes: each sensor listener gets its sensor's reading, and the screen hands each
   * TextureView on it its SurfaceTexture.
   */
  static void tick(View screen) {
    ShadowSensorManager manager = shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager.class));
    // Every sensor sends each tick, changed or not, and only to its own listeners; the clone keeps
    // a listener that edits values from changing later readings.
    readings.forEach((sensor, reading) -> manager.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
        .setSensor(sensor).setValues(reading.clone()).setTimestamp(SystemClock.elapsedRealtimeNanos()).build(), sensor));
    onScreen(screen);
  }

  private static void onScreen(View view) {
    // Only a TextureView with a listener and no texture yet gets one, so each listener hears
    // onSurfaceTextureAvailable once, at the cameras' 640×480.
    if (view instanceof TextureView && ((TextureView) view).getSurfaceTextureListener() != null
        && ((TextureView) view).getSurfaceTexture() == null) {
      SurfaceTexture texture = new SurfaceTexture(0);
      ((TextureView) view).setSurfaceTexture(texture);
      ((TextureView) view).getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 640, 480);
    }
    if (view instanceof ViewGroup) {
      // Depth-first through every child, so a TextureView nested anywhere on the screen is found.
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) onScreen(((ViewGroup) view).getChildAt(i));
    }
  }
}
