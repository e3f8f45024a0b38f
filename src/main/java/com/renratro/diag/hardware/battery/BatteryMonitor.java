/*
 * Listens for the system battery-changed broadcast and turns each one into a BatterySettings
 * success passed to the caller's action on a given scheduler. startScan registers this receiver
 * with the stored context and stopScan unregisters it. isMonitoring keeps the two calls paired, so
 * a repeated start unregisters first and a stop without a start does nothing.
 */
package com.renratro.diag.hardware.battery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.renratro.diag.deviceinfo.DeviceScanner;
import com.renratro.diag.engine.util.Action1;
import com.renratro.diag.engine.util.Result;
import com.renratro.diag.execution.Scheduler;

public class BatteryMonitor extends BroadcastReceiver implements DeviceScanner<Result<BatterySettings>> {

    private final Context context;
    private boolean isMonitoring = false;
    /**
     * Wraps the caller's action so that onReceive hands each result to the scheduler instead of
     * running the action where the broadcast is delivered.
     */
    private Action1<Result<BatterySettings>> actionOnScheduler;

    public BatteryMonitor(Context context) {
        this.context = context;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
            // Any extra missing from the intent comes through as -1, so a BatterySettings field of
            // -1 means the broadcast did not report that value.
            BatterySettings batterySettings = new BatterySettings(
                    intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1),
                    intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1),
                    intent.getIntExtra(BatteryManager.EXTRA_HEALTH, -1),
                    intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1),
                    intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1),
                    intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1)
            );
            actionOnScheduler.execute(Result.success(batterySettings));
        }
    }

    @Override
    public void startScan(Scheduler scheduler, Action1<Result<BatterySettings>> action) {
        // Unregistering first keeps the receiver from being registered twice and means only the
        // latest action gets results.
        if(isMonitoring) {
            stopScan();
        }
        actionOnScheduler = result -> scheduler.schedule(() -> action.execute(result));
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        context.registerReceiver(this, filter);
        isMonitoring = true;
    }

    @Override
    public void stopScan() {
        if(isMonitoring) {
            context.unregisterReceiver(this);
            isMonitoring = false;
        }
    }
}
