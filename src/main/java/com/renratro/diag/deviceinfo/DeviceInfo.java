/*
 * Builds lazy InfoGetter values for battery, Bluetooth, GPS, mobile data, cell, root, storage,
 * SIM, Wi-Fi and build details. Most wrap a synchronous Reader through reading. That reads when
 * get runs and delivers one success; a reader's exception leaves get uncaught, and
 * InfoGetter.subscribeResult turns it into a failure. The cell and Wi-Fi getters are asynchronous.
 * They start a hardware scan on the main scheduler and route every outcome through a OnceAction1
 * that stops the scan before calling back.
 */
package com.renratro.diag.deviceinfo;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.renratro.diag.deviceinfo.storage.Storage;
import com.renratro.diag.deviceinfo.wifi.WifiSettings;
import com.renratro.diag.engine.util.OnceAction1;
import com.renratro.diag.engine.util.Result;
import com.renratro.diag.execution.Interval;
import com.renratro.diag.execution.Scheduler;
import com.renratro.diag.execution.Schedulers;
import com.renratro.diag.hardware.battery.BatterySettings;
import com.renratro.diag.hardware.bluetooth.BtHardware;
import com.renratro.diag.hardware.telephony.NetworkCell;
import com.renratro.diag.hardware.telephony.TelephonyHardware;
import com.renratro.diag.hardware.wifi.WifiHardware;
import com.renratro.diag.hardware.wifi.WifiNetwork;
import com.renratro.diag.hardware.wifi.WifiNetworkScanner;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Getters of device state; each reads nothing until its subscription runs with a context.
 */
public final class DeviceInfo {

    /**
     * Paths whose existence counts as a root sign; any single one is enough for isRooted.
     */
    private static final String[] SU_PATHS = {
            "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su",
            "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su", "/system/app/Superuser.apk"
    };

    /**
     * Only static factories; no instances are made.
     */
    private DeviceInfo() {
    }

    /**
     * A synchronous read that signals failure by throwing rather than by returning a Result.
     */
    private interface Reader<T> {
        T read(Context context);
    }

    private static <T> InfoGetter<T> reading(Reader<T> reader) {
        return (context, callback) -> callback.execute(Result.success(reader.read(context)));
    }

    /**
     * Throws instead of returning null, so a missing service surfaces as a failed result with a
     * clear message.
     */
    private static TelephonyManager telephony(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (manager == null) {
            throw new IllegalStateException("No telephony service");
        }
        return manager;
    }

    public static InfoGetter<BatterySettings> getBatteryDeviceInfo() {
        return reading(context -> {
            // ACTION_BATTERY_CHANGED is sticky: registering no receiver returns the last reading.
            Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            // A null intent means no battery broadcast has been sent yet.
            if (intent == null) {
                throw new IllegalStateException("No battery information");
            }
            // Each extra falls back to -1 when it is absent. Values keep BatteryManager's raw
            // units, so a temperature of 312 means 31.2 °C.
            return new BatterySettings(
                    intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1),
                    intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1),
                    intent.getIntExtra(BatteryManager.EXTRA_HEALTH, -1),
                    intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1),
                    intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1),
                    intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1));
        });
    }

    /**
     * Whether Bluetooth is powered on; fails on a device without Bluetooth.
     */
    public static InfoGetter<Boolean> getBtDeviceInfo() {
        return reading(context -> {
            BtHardware hardware = BtHardware.with(context);
            // Missing hardware is a failure, whereas hardware that is present but switched off
            // gives false.
            if (!hardware.exists()) {
                throw new IllegalStateException("No Bluetooth hardware");
            }
            return hardware.isPoweredOn();
        });
    }

    public static InfoGetter<Boolean> getGpsHwSupport() {
        return reading(context -> context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS));
    }

    public static InfoGetter<Boolean> isMobileDataConnected() {
        return reading(context -> {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A null capabilities object counts as not connected, and only a cellular transport
            // gives true, so an active Wi-Fi connection gives false.
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
            return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
        });
    }

    /**
     * The TelephonyManager NETWORK_TYPE of the data connection.
     */
    @SuppressWarnings("deprecation")
    public static InfoGetter<Integer> getNetworkType() {
        // getDataNetworkType exists from API 24; older versions fall back to getNetworkType.
        return reading(context -> Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? telephony(context).getDataNetworkType()
                : telephony(context).getNetworkType());
    }

    /**
     * One scan of the visible cells, strongest signal first.
     */
    public static InfoGetter<List<NetworkCell>> getSortedNetworkCellInfoListByStrength() {
        // The callback runs later, when the scan reports on the main scheduler.
        return (context, callback) -> {
            TelephonyHardware hardware = TelephonyHardware.with(context);
            OnceAction1<Result<List<NetworkCell>>> once = OnceAction1.from(result -> {
                // The scan is stopped before the result is passed on.
                hardware.stopNetworkScan();
                callback.execute(result.map(cells -> {
                    // A copy is sorted, so the scanner's own list is left untouched.
                    List<NetworkCell> sorted = new ArrayList<>(cells);
                    // Sorts in descending order because b is compared with a, so a cell at -60
                    // sorts ahead of one at -90.
                    Collections.sort(sorted, (a, b) -> Integer.compare(b.signalStrength, a.signalStrength));
                    return sorted;
                }));
            });
            // A false return means no scan began, so the failure goes through the same once action
            // and takes the same stop-then-callback path.
            if (!hardware.startNetworkScan(Schedulers.MAIN(), once::run)) {
                once.run(Result.failure("No telephony hardware"));
            }
        };
    }

    public static InfoGetter<Boolean> isRooted() {
        return reading(context -> {
            // A build signed with test keys counts as rooted without any file checks.
            if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
                return true;
            }
            for (String path : SU_PATHS) {
                if (new File(path).exists()) {
                    return true;
                }
            }
            return false;
        });
    }

    public static InfoGetter<Boolean> hasSdCard() {
        // A present SD card path maps to true and an absent one to false.
        return reading(context -> Storage.sdCardPath(context).map(path -> true).getOrElse(() -> false));
    }

    public static InfoGetter<Boolean> hasSimCard() {
        return reading(context -> {
            int state = telephony(context).getSimState();
            // Only ABSENT and UNKNOWN count as no SIM; locked states such as PIN_REQUIRED still
            // count as a SIM.
            return state != TelephonyManager.SIM_STATE_ABSENT && state != TelephonyManager.SIM_STATE_UNKNOWN;
        });
    }

    /**
     * The distinct networks a Wi-Fi scan finds within the scan window; fails if the scan cannot
     * run.
     */
    public static InfoGetter<Collection<WifiNetwork>> getAvailableWifiNetworks(Interval scanWindow) {
        // Collects results for a fixed window instead of waiting for the scanner to finish.
        return (context, callback) -> {
            Scheduler scheduler = Schedulers.MAIN();
            WifiNetworkScanner scanner = new WifiNetworkScanner(WifiHardware.with(context));
            // Keyed by SSID or address, so a repeat sighting replaces the earlier one while
            // LinkedHashMap keeps first-seen order: sightings A, B, A give [A, B] holding the
            // later A.
            Map<String, WifiNetwork> found = new LinkedHashMap<>();
            OnceAction1<Result<Collection<WifiNetwork>>> finish = OnceAction1.from(result -> {
                scanner.stopScan();
                callback.execute(result);
            });
            // Each success records a network; a scan failure ends the getter at once with that
            // failure.
            scanner.startScan(scheduler, result -> result
                    .onSuccess(network -> found.put(network.getSSIDOrAddress(), network))
                    .onFailure(e -> finish.run(Result.failure(e))));
            // When the window ends, the networks collected so far are copied into a list and
            // delivered through the same finish action that stops the scan.
            scheduler.schedule(() -> finish.run(Result.success(new ArrayList<>(found.values()))), scanWindow);
        };
    }

    public static InfoGetter<WifiSettings> getWifiDeviceInfo() {
        return reading(context -> {
            // Taken from the application context, because a WifiManager obtained from an Activity
            // context can leak that Activity on older Android versions.
            WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (manager == null) {
                throw new IllegalStateException("No Wi-Fi service");
            }
            // Holds the raw WIFI_STATE_* constant from WifiManager.
            return new WifiSettings(manager.getWifiState());
        });
    }

    public static InfoGetter<Map<String, String>> getDeviceMakeModelInfo() {
        return reading(context -> {
            // A fresh map for each read, keyed make and model.
            Map<String, String> info = new HashMap<>();
            info.put("make", Build.MANUFACTURER);
            info.put("model", Build.MODEL);
            return info;
        });
    }

    public static InfoGetter<Map<String, String>> getDeviceOSVersionInfo() {
        return reading(context -> {
            Map<String, String> info = new HashMap<>();
            info.put("versionRelease", Build.VERSION.RELEASE);
            return info;
        });
    }
}
