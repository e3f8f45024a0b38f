/*
 * Runs the DeviceInfo getters and their helpers against Robolectric's shadowed battery, telephony,
 * Wi-Fi and storage services, and checks the values or failures they report. Each InfoGetter is
 * executed with the application: read() subscribes to its single Result and unwraps it, while the
 * tests that expect failures subscribe separate value and error sinks that feed the shared lists.
 * The shadows are reconfigured between reads, so each assertion sees the device state set just
 * before it.
 */
package com.renratro.diag.deviceinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.renratro.diag.deviceinfo.storage.Storage;
import com.renratro.diag.deviceinfo.telephony.TelephonyInfo;
import com.renratro.diag.engine.util.Result;
import com.renratro.diag.execution.Interval;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Object> values = new ArrayList<>();
    private final List<RuntimeException> errors = new ArrayList<>();

    /**
     * Asserts that execute delivers exactly one result; a failed result unwraps to null, so a
     * caller that unboxes it would throw.
     */
    private <T> T read(InfoGetter<T> getter) {
        List<Result<T>> results = new ArrayList<>();
        getter.subscribeResult(results::add).execute(app);
        assertEquals(1, results.size());
        return results.get(0).getOrDefault(null);
    }

    @Test
    public void batteryGetterFailsWithoutReadingAndMapsTheStickyBroadcast() {
        InfoGetter<Integer> plugType = DeviceInfo.getBatteryDeviceInfo().map(b -> b.batteryPlugType);
        // No battery sticky broadcast exists yet, so the getter reports one error and no value.
        plugType.subscribe(values::add, errors::add).execute(app);
        assertTrue(values.isEmpty());
        assertEquals(1, errors.size());

        // Because the broadcast is sticky, the next execute can read it without waiting for a new
        // one.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
        plugType.subscribe(values::add, errors::add).execute(app);
        // Index 0 is valid here because the first run added nothing to values.
        assertEquals(BatteryManager.BATTERY_PLUGGED_USB, values.get(0));
        assertEquals(BatteryManager.BATTERY_STATUS_CHARGING, (int) read(DeviceInfo.getBatteryDeviceInfo()).batteryStatus);

        // a mapping that throws becomes a failure instead of escaping
        DeviceInfo.getBatteryDeviceInfo().map(b -> { throw new IllegalStateException("bad"); })
                .subscribe(values::add, errors::add).execute(app);
        // Index 1 because the first error came from the run before the broadcast was sent.
        assertEquals("bad", errors.get(1).getMessage());
    }

    @Test
    public void telephonyGettersReadTheNetworkTypeGenerationSimAndOperator() {
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setDataNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        shadowOf(telephony).setNetworkOperatorName("Acme");

        assertEquals(TelephonyManager.NETWORK_TYPE_LTE, (int) read(DeviceInfo.getNetworkType()));
        assertFalse(read(DeviceInfo.hasSimCard()));
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        assertTrue(read(DeviceInfo.hasSimCard()));
        // Reads the operator name directly from TelephonyInfo, outside the InfoGetter path.
        assertEquals("Acme", TelephonyInfo.getNetworkOperatorName(app).getOrDefault(null));

        // One network type for each generation, plus an unknown type.
        int[] types = {TelephonyManager.NETWORK_TYPE_EDGE, TelephonyManager.NETWORK_TYPE_HSPAP,
                TelephonyManager.NETWORK_TYPE_LTE, TelephonyManager.NETWORK_TYPE_NR, TelephonyManager.NETWORK_TYPE_UNKNOWN};
        StringBuilder generations = new StringBuilder();
        for (int type : types) {
            // Each type adds four digits, one per check, with 0 where the check is false; EDGE
            // matches only is2G and gives "2000".
            generations.append(TelephonyInfo.is2G(type) ? 2 : 0).append(TelephonyInfo.is3G(type) ? 3 : 0)
                    .append(TelephonyInfo.is4G(type) ? 4 : 0).append(TelephonyInfo.is5G(type) ? 5 : 0).append(' ');
        }
        // Each known type matches exactly one generation, and NETWORK_TYPE_UNKNOWN matches none.
        assertEquals("2000 0300 0040 0005 0000 ", generations.toString());
    }

    @Test
    public void wifiStateAndSdCardFollowTheDevice() {
        app.getSystemService(WifiManager.class).setWifiEnabled(false);
        assertEquals(WifiManager.WIFI_STATE_DISABLED, read(DeviceInfo.getWifiDeviceInfo()).state);

        // No external storage has been marked removable yet, so no SD card is reported.
        assertFalse(read(DeviceInfo.hasSdCard()));
        File card = app.getExternalFilesDirs(null)[0];
        // Marking the first external files directory as removable and mounted makes hasSdCard
        // true, and sdCardPath returns that directory.
        ShadowEnvironment.setExternalStorageRemovable(card, true);
        ShadowEnvironment.setExternalStorageState(card, Environment.MEDIA_MOUNTED);
        assertTrue(read(DeviceInfo.hasSdCard()));
        assertEquals(card.getAbsolutePath(), Storage.sdCardPath(app).getOrElse(() -> null));
    }

    @Test
    public void wifiScanFailsWhenTheSystemRefusesToTurnWifiOn() {
        WifiManager wifi = app.getSystemService(WifiManager.class);
        wifi.setWifiEnabled(false);
        // With Wi-Fi off and not modifiable, the getter cannot switch Wi-Fi on before scanning.
        shadowOf(wifi).setWifiModifiable(false); // as Android does for an app that targets SDK 29 or later

        // The looper is then advanced 2 s, past the 1 s interval given here.
        DeviceInfo.getAvailableWifiNetworks(Interval.millis(1000)).subscribe(values::add, errors::add).execute(app);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);

        assertTrue(values.isEmpty());
        assertEquals("cannotTurnWifiOn", errors.get(0).getMessage());
    }
}
