/*
 * Runs a Bluetooth scan through a BtHardware and reports each found device, or a failure, to the
 * caller's action through the scheduler. A missing adapter fails at once and a powered adapter
 * starts discovery directly. An unpowered adapter is toggled first, and discovery starts only
 * after a power ON event arrives. stopScan ends both the power events and the discovery.
 */
package com.renratro.diag.hardware.bluetooth;

import com.renratro.diag.deviceinfo.DeviceScanner;
import com.renratro.diag.engine.util.Action1;
import com.renratro.diag.engine.util.Result;
import com.renratro.diag.execution.Scheduler;

public class BtDeviceScanner implements DeviceScanner<Result<String>> {

    /**
     * Fixed failure results, one for each way a scan can fail to start; each failure of a kind
     * hands out the same instance.
     */
    private static final Result<String> HARDWARE_NOT_FOUND = Result.failure("hardwareNotFound");
    private static final Result<String> CANNOT_TURN_BLUETOOTH_ON = Result.failure("cannotTurnBluetoothOn");
    private static final Result<String> CANNOT_START_SCAN = Result.failure("cannotStartScan");

    private final BtHardware hardware;

    public BtDeviceScanner(BtHardware hardware) {
        this.hardware = hardware;
    }

    @Override
    public void startScan(Scheduler scheduler, Action1<Result<String>> action) {

        // Every result, failures included, goes through this wrapper, so the action runs on the
        // scheduler rather than where the hardware event arrives.
        Action1<Result<String>> resultAction = result -> scheduler.schedule(() -> action.execute(result));

        if (!hardware.exists()) {
            resultAction.execute(HARDWARE_NOT_FOUND);
        } else if (hardware.isPoweredOn()) {
            startScanning(resultAction);
        } else {
            tryTurningPowerOn(powerIsOn -> {
                if (powerIsOn) {
                    startScanning(resultAction);
                } else {
                    resultAction.execute(CANNOT_TURN_BLUETOOTH_ON);
                }
            });
        }
    }

    private void tryTurningPowerOn(Action1<Boolean> callback) {
        // OFF and any other state are ignored, so the callback fires only on ON or ERROR; the
        // power events stay registered afterwards until stopScan.
        hardware.startPowerEvents(newState -> {
            if (newState == BtHardware.BtState.ON) {
                callback.execute(true);
            } else if (newState == BtHardware.BtState.ERROR) {
                callback.execute(false);
            }
        });
        hardware.togglePower();
    }

    private void startScanning(Action1<Result<String>> action) {
        boolean started = hardware.startDeviceDiscoveryEvents(device -> {
            // Each device event becomes one success whose value is the device name, or its address
            // when the name is null.
            Result<String> result = Result.success(device.getNameOrAddress());
            action.execute(result);
        });
        // A refused discovery leaves no device receiver, so the scan reports this failure instead
        // of device results.
        if (!started) {
            action.execute(CANNOT_START_SCAN);
        }
    }

    @Override
    public void stopScan() {
        // Power events started by tryTurningPowerOn are stopped too, so a later ON event cannot
        // start discovery again.
        hardware.stopPowerEvents();
        hardware.stopDeviceDiscoveryEvents();
    }
}
