/*
 * Tests the telephony, device info, permission, phone call, settings, regulatory info,
 * localization and tether modules against Robolectric's application and the host's activity.
 * Permissions are granted through the shadow application between calls. A module that opens a
 * screen is checked through the next intent the shadow activity recorded as started.
 */
package com.renratro.hekarn.modules;

import static com.renratro.hekarn.modules.Heka.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;
import com.renratro.host.PromiseRecorder;
import com.renratro.host.ReactHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SystemModulesTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final ReactHost host = Heka.host();

  /**
   * Each call takes the next recorded start intent off the queue, so consecutive calls see
   * launches in order.
   */
  private Intent started() {
    return shadowOf(host.activity).getNextStartedActivity();
  }

  @Test
  public void telephonyGivesTheOperatorAndMobileDataState() throws Exception {
    shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperatorName("Acme");
    TelephonyModule module = host.module("TelephonyModule");
    // The shadow telephony manager returns the operator name set just above.
    assertEquals("Acme", ((ReadableMap) settle(module::getOperatorName).resolved).getString("name"));
    // Robolectric's default active network is a connected mobile one.
    assertTrue(((ReadableMap) settle(module::isMobileDataConnected).resolved).getBoolean("isConnected"));
  }

  @Test
  public void deviceInfoGivesMakeModelAndOsVersion() throws Exception {
    ReadableMap info = (ReadableMap) settle(p -> host.<DeviceInfoModule>module("DeviceInfoModule").getInfo(p)).resolved;
    assertEquals(Build.MODEL, info.getString("model"));
    assertEquals(Build.VERSION.RELEASE, info.getString("osVersion"));
  }

  @Test
  public void permissionStatusFollowsTheGrant() throws Exception {
    PermissionModule module = host.module("PermissionModule");
    // The same query answers DENIED before the camera grant and ALLOWED after it.
    assertEquals("DENIED", ((ReadableMap) settle(p -> module.getPermissionStatus("camera", p)).resolved).getString("permissionStatus"));
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    assertEquals("ALLOWED", ((ReadableMap) settle(p -> module.getPermissionStatus("camera", p)).resolved).getString("permissionStatus"));
  }

  @Test
  public void permissionRequestCancelledWithNoResultsIsDenied() throws Exception {
    // The request stays pending until the activity gets a permission result, so it is recorded
    // directly, not through settle.
    PromiseRecorder request = new PromiseRecorder();
    host.<PermissionModule>module("PermissionModule").requestPermission("camera", request.promise);
    // Empty permission and result arrays are what a cancelled dialog delivers, and they must
    // resolve as DENIED.
    host.activity.onRequestPermissionsResult(shadowOf(host.activity).getLastRequestedPermission().requestCode, new String[0], new int[0]);
    assertEquals("DENIED", ((ReadableMap) request.await(500).resolved).getString("permissionStatus"));
  }

  @Test
  public void phoneCallDialsOnlyWithThePermission() throws Exception {
    PhoneCallModule module = host.module("PhoneCallModule");
    // Without CALL_PHONE the call is rejected. After the grant, the dialled intent's data is
    // "tel:" followed by the number.
    assertNotNull(settle(p -> module.makeCall(JavaOnlyMap.of("phoneNumber", "123"), p)).rejected);
    shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
    settle(p -> module.makeCall(JavaOnlyMap.of("phoneNumber", "123"), p));
    assertEquals("tel:123", started().getDataString());
  }

  @Test
  public void settingsAndRegulatoryInfoOpenTheirPages() throws Exception {
    // An unknown page name rejects, while "wifi" opens the Wi-Fi settings action.
    assertNotNull(settle(p -> host.<SettingsModule>module("SettingsModule").redirect(JavaOnlyMap.of("pageName", "nowhere"), p)).rejected);
    settle(p -> host.<SettingsModule>module("SettingsModule").redirect(JavaOnlyMap.of("pageName", "wifi"), p));
    assertEquals(Settings.ACTION_WIFI_SETTINGS, started().getAction());
    settle(p -> host.<RegulatoryInfoModule>module("RegulatoryInfoModule").show(p));
    assertEquals(Settings.ACTION_SHOW_REGULATORY_INFO, started().getAction());
  }

  @Test
  public void localizationSetsTheLocale() throws Exception {
    // Only checks that setting a locale does not reject.
    assertNull(settle(p -> host.<LocalizationModule>module("LocalizationModule").setLocale(JavaOnlyMap.of("locale", "fi-FI"), p)).rejected);
  }

  @Test
  public void tetherStartsAndStops() throws Exception {
    TetherModule module = host.module("TetherModule");
    // stopScan must settle without rejecting once a scan was started.
    settle(module::startScan);
    assertNull(settle(module::stopScan).rejected);
  }
}
