/*
 * Checks that the battery modules report what a Robolectric battery broadcast and the shadow
 * BatteryManager say. Before each test a sticky ACTION_BATTERY_CHANGED intent is sent and a fresh
 * host is built. Each test calls one module method through settle and reads the map it resolved
 * with. The wireless charge test instead reads the events the host recorded.
 */
package com.renratro.hekarn.modules;

import static com.renratro.hekarn.modules.Heka.settle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import com.facebook.react.bridge.ReadableMap;
import com.renratro.host.ReactHost;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BatteryModulesTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private ReactHost host;

  @Before
  public void battery() {
    // The broadcast is sticky, so a receiver registered later, or a registerReceiver query, still
    // gets these extras at once.
    app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
        .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_FULL)
        .putExtra(BatteryManager.EXTRA_LEVEL, 55)
        .putExtra(BatteryManager.EXTRA_TEMPERATURE, 250));
    host = Heka.host();
  }

  /**
   * Casts whatever the settled promise resolved with to a map, so each test can read its keys
   * directly.
   */
  private ReadableMap resolved(java.util.function.Consumer<com.facebook.react.bridge.Promise> call) throws Exception {
    return (ReadableMap) settle(call).resolved;
  }

  @Test
  public void chargingStatusComesFromTheBatteryBroadcast() throws Exception {
    // FULL comes from the broadcast's EXTRA_STATUS, not from BatteryManager.
    assertEquals("FULL", resolved(p -> host.<BatteryModule>module("BatteryModule").getBatteryChargingStatus(p)).getString("batteryStatus"));
  }

  @Test
  public void propertiesComeFromBatteryManagerFromAndroidO() throws Exception {
    BatteryManager manager = (BatteryManager) app.getSystemService(Context.BATTERY_SERVICE);
    // The shadow makes getIntProperty return these values for the two property ids.
    shadowOf(manager).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80);
    shadowOf(manager).setIntProperty(BatteryManager.BATTERY_PROPERTY_STATUS, BatteryManager.BATTERY_STATUS_CHARGING);
    ReadableMap properties = resolved(p -> host.<BatteryModule>module("BatteryModule").getProperties(p));
    // Capacity comes back as the string "80" with the unit "%" beside it, not as a number.
    assertEquals("80", properties.getMap("capacity").getString("value"));
    assertEquals("%", properties.getMap("capacity").getString("unit"));
    assertEquals("CHARGING", properties.getMap("status").getString("value"));
  }

  @Test
  public void extrasComeFromTheStickyIntentInUnits() throws Exception {
    ReadableMap extras = resolved(p -> host.<BatteryModule>module("BatteryModule").getExtras(p));
    assertEquals("55", extras.getMap("level").getString("value"));
    // EXTRA_TEMPERATURE is in tenths of a degree, so 250 is reported as "25.0".
    assertEquals("25.0", extras.getMap("temperature").getString("value"));
  }

  @Test
  public void wirelessChargeEmitsEachBatteryReading() throws Exception {
    settle(p -> host.<WirelessChargeModule>module("WirelessChargeModule").start(p));
    // After start resolves, ten more milliseconds let the module post its first reading, so get(0)
    // holds the FULL status from the sticky broadcast.
    Heka.advance(10);
    assertEquals("FULL", ((ReadableMap) host.emitted("batteryStatusChanged").get(0)).getString("batteryStatus"));
  }
}
