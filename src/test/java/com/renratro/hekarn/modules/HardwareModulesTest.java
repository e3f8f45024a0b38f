/*
 * Drives the React Native hardware modules created by Heka's host through their promise-based
 * methods and checks what they resolve, reject or emit, and what they do to Robolectric's shadowed
 * hardware. settle hands a promise to a call and returns what was recorded (resolved, rejected,
 * settled), advance lets the given milliseconds pass, and host.emitted lists the events sent under
 * a name. FlashModule looks up its torch when the host creates it, so the flash test builds a new
 * host after setting up the camera shadows. ShadowRefusingBluetoothAdapter makes enable() return
 * false, and only the test that names it in @Config uses it.
 */
package com.renratro.hekarn.modules;

import static com.renratro.hekarn.modules.Heka.advance;
import static com.renratro.hekarn.modules.Heka.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.KeyEvent;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;
import com.renratro.host.PromiseRecorder;
import com.renratro.host.ReactHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HardwareModulesTest {
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * One host per test instance; the module lookups and emitted events in a test all go through it.
   */
  private final ReactHost host = Heka.host();

  @Test
  public void hardwareButtonEmitsVolumeUpOnReleaseOnly() throws Exception {
    HardwareButtonModule module = host.module("HardwareButtonModule");
    assertEquals(3, ((ReadableMap) settle(module::getAvailableButtons).resolved).getArray("availableButtons").size());
    // A scan without hardwareButtonKeys is rejected, while the next one, naming VOLUMEUPKEY, is
    // accepted.
    assertNotNull(settle(p -> module.startScan(JavaOnlyMap.of(), p)).rejected);
    assertNull(settle(p -> module.startScan(JavaOnlyMap.of("hardwareButtonKeys", JavaOnlyArray.of("VOLUMEUPKEY")), p)).rejected);
    // A key-down followed by a key-up yields exactly one event, so the press is reported on
    // release.
    module.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
    module.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
    // Gives the event time to reach the host before the events are counted.
    advance(10);
    assertEquals(1, host.emitted("HardwareButtonChanged").size());
    assertEquals("VOLUMEUPKEY", ((ReadableMap) host.emitted("HardwareButtonChanged").get(0)).getString("hardwareButtonKey"));
  }

  @Test
  public void bluetoothEmitsEachFoundDevice() throws Exception {
    // Both runtime permissions are granted so that startScan reaches the adapter.
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    shadowOf(adapter).setEnabled(true);
    assertTrue(settle(p -> host.<BluetoothModule>module("BluetoothModule").startScan(p)).settled);
    BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
    app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    advance(10);
    // The emitted name field holds the device's address string.
    assertEquals("00:11:22:33:44:55", ((ReadableMap) host.emitted("BluetoothScanChanged").get(0)).getString("name"));
  }

  @Test
  public void bluetoothStoppedWhileTurningOnEmitsNothingOnceOn() throws Exception {
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    shadowOf(adapter).setEnabled(false);
    BluetoothModule module = host.module("BluetoothModule");
    // The adapter is off, so startScan settles while Bluetooth is still turning on.
    assertTrue(settle(module::startScan).settled);
    assertNull(settle(module::stopScan).rejected);
    // the shadow's enable() broadcasts nothing: the adapter's report comes only now, after the stop
    app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
    advance(10);
    // The device is found after the stop, and the empty event list shows that turning the adapter
    // on does not restart the stopped scan.
    BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
    app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    advance(10);
    assertTrue(host.emitted("BluetoothScanChanged").isEmpty());
  }

  /** An adapter that refuses enable(), as Android does for an app that targets SDK 33 or later. */
  @Implements(BluetoothAdapter.class)
  public static class ShadowRefusingBluetoothAdapter extends ShadowBluetoothAdapter {
    /**
     * The adapter refuses every enable() call.
     */
    @Implementation
    @Override
    protected boolean enable() {
      return false;
    }
  }

  @Test
  @Config(shadows = ShadowRefusingBluetoothAdapter.class)
  public void bluetoothScanReportsThatItCannotTurnBluetoothOnWhenEnableIsRefused() throws Exception {
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
    assertTrue(settle(p -> host.<BluetoothModule>module("BluetoothModule").startScan(p)).settled);
    advance(10);
    // The failure is visible only as a log under the BluetoothModule tag, because the promise had
    // already settled.
    assertTrue(ShadowLog.getLogsForTag("BluetoothModule").stream().anyMatch(log -> "cannotTurnBluetoothOn".equals(log.msg)));
  }

  @Test
  public void flashLightsTheTorchForTheDurationAndRejectsWithoutOne() throws Exception {
    // No camera is registered yet, so start is rejected.
    assertNotNull(settle(p -> host.<FlashModule>module("FlashModule").start(JavaOnlyMap.of(), p)).rejected);
    CameraManager cameras = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
    CameraCharacteristics rear = ShadowCameraCharacteristics.newCameraCharacteristics();
    shadowOf(rear).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
    shadowOf(rear).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
    // Camera 0 faces the back and has a flash.
    shadowOf(cameras).addCamera("0", rear);
    // the module finds its torch when the package creates it: a host created now, on a phone with a flash
    assertNull(settle(p -> Heka.host().<FlashModule>module("FlashModule").start(JavaOnlyMap.of("duration", 1), p)).rejected);
    assertTrue(shadowOf(cameras).getTorchMode("0"));
    // A duration of 1 keeps the torch on for about a second: after 1100 ms it is off.
    advance(1100);
    assertFalse(shadowOf(cameras).getTorchMode("0"));
  }

  @Test
  public void flashStartedAgainStaysOnForTheNewDuration() throws Exception {
    CameraManager cameras = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
    CameraCharacteristics rear = ShadowCameraCharacteristics.newCameraCharacteristics();
    shadowOf(rear).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
    shadowOf(rear).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
    shadowOf(cameras).addCamera("0", rear);
    FlashModule module = Heka.host().module("FlashModule");
    assertNull(settle(p -> module.start(JavaOnlyMap.of("duration", 1), p)).rejected);
    // The second start, with a duration of 3, replaces the first, so the torch is still on at 1100
    // ms and off by 3100 ms.
    assertNull(settle(p -> module.start(JavaOnlyMap.of("duration", 3), p)).rejected);
    advance(1100);
    assertTrue(shadowOf(cameras).getTorchMode("0"));
    advance(2000);
    assertFalse(shadowOf(cameras).getTorchMode("0"));
  }

  @Test
  public void vibrateVibratesUntilStopped() throws Exception {
    Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
    VibrateModule module = host.module("VibrateModule");
    assertNull(settle(p -> module.vibrate(JavaOnlyMap.of("times", 2), p)).rejected);
    // The vibrator is already running as soon as the call returns.
    assertTrue(shadowOf(vibrator).isVibrating());
    settle(module::stop);
    assertFalse(shadowOf(vibrator).isVibrating());
  }

  @Test
  public void nfcRejectsWithoutNfcHardware() throws Exception {
    // Without FEATURE_NFC, the scan is rejected.
    assertNotNull(settle(p -> host.<NfcModule>module("NfcModule").startScan(JavaOnlyMap.of("technology", "NFC_A"), p)).rejected);
  }

  /** Apart from the test above: Android keeps the NFC adapter (or its absence) it found at the first look. */
  @Test
  public void nfcEmitsTheIdOfEachTagOfItsTechnologyUntilStopped() throws Exception {
    NfcModule module = host.module("NfcModule");
    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
    // An unknown technology name is rejected with this message before any scan begins.
    assertEquals("Invalid Technology", settle(p -> module.startScan(JavaOnlyMap.of("technology", "NFC_Z"), p)).rejected.getString("message"));
    assertNull(settle(p -> module.startScan(JavaOnlyMap.of("technology", "NFC_A"), p)).rejected);
    // an NFC-A tag (TagTechnology.NFC_A is 1) with a 4-byte id
    Tag tag = ReflectionHelpers.callStaticMethod(Tag.class, "createMockTag",
        ReflectionHelpers.ClassParameter.from(byte[].class, new byte[] {0x04, (byte) 0xA2, 0x1B, 0x3C}),
        ReflectionHelpers.ClassParameter.from(int[].class, new int[] {1}),
        ReflectionHelpers.ClassParameter.from(Bundle[].class, new Bundle[] {new Bundle()}),
        ReflectionHelpers.ClassParameter.from(long.class, 0L));
    // The adapter that the module put into reader mode, which is checked after the stop.
    NfcAdapter adapter = NfcAdapter.getDefaultAdapter(app);
    shadowOf(adapter).dispatchTagDiscovered(tag);
    advance(10);
    // tagId is the tag's id bytes written as uppercase hex, two digits per byte, so 0x04 0xA2 0x1B
    // 0x3C gives 04A21B3C.
    assertEquals("04A21B3C", ((ReadableMap) host.emitted("NfcScanChanged").get(0)).getString("tagId"));
    assertNull(settle(module::stopScan).rejected);
    // stopScan takes the adapter out of reader mode.
    assertFalse(shadowOf(adapter).isInReaderMode());
  }

  @Test
  public void biometricsPromptsForAFingerprintOnlyWithTheHardwareAndOneEnrolled() throws Exception {
    BiometricsModule module = host.module("BiometricsModule");
    ReadableMap fingerprint = JavaOnlyMap.of("testName", "fingerprint");
    // An unknown type is rejected before any hardware check.
    assertEquals("Invalid Biometrics Type iris", settle(p -> module.start(JavaOnlyMap.of("testName", "iris"), p)).rejected.getString("message"));
    // Without the fingerprint feature, start is rejected with this message.
    assertEquals("FINGERPRINT hardware does not exist", settle(p -> module.start(fingerprint, p)).rejected.getString("message"));
    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
    ShadowBiometricManager biometrics = Shadow.extract(app.getSystemService(BiometricManager.class));
    // the shadow answers canAuthenticate with the type set, unless it is BIOMETRIC_STRONG (success) or a credential
    biometrics.setAuthenticatorType(BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED);
    // With no fingerprint enrolled, start resolves, not rejects, and reports
    // BIOMETRY_NOT_ENROLLED.
    assertEquals("BIOMETRY_NOT_ENROLLED", ((ReadableMap) settle(p -> module.start(fingerprint, p)).resolved).getString("biometricsStatus"));
    biometrics.setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG);
    // A PromiseRecorder is kept here so the result can be awaited after the prompt is answered
    // below.
    PromiseRecorder prompt = new PromiseRecorder();
    module.start(fingerprint, prompt.promise);
    advance(10);
    assertEquals("Fingerprint test", ShadowBiometricPrompt.getCurrentPrompt().getTitle());
    ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
    // Resolves only after the shadow prompt reports a successful authentication.
    assertEquals("AUTHENTICATION_PASSED", ((ReadableMap) prompt.await(500).resolved).getString("biometricsStatus"));
  }

  @Test
  public void notificationLightPostsWhenTheScreenGoesOff() throws Exception {
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    // The notification permission is granted first, and then start must resolve.
    assertNull(settle(p -> host.<NotificationLightModule>module("NotificationLightModule").start(p)).rejected);
    // Turning the screen off should make the module post a notification once time advances.
    shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).turnScreenOn(false);
    advance(10);
    assertFalse(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
  }
}
