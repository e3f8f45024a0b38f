/*
 * Scans for nearby Wi-Fi networks and reports each network found, or a failure, as a Result. The
 * hardware and power check runs as a scheduled task. If Wi-Fi is off, the task registers a power
 * listener and toggles power, and discovery starts only after an ON event. Failures found before
 * discovery are delivered directly inside that task, while found networks and a failed scan start
 * are scheduled again through the scheduler. stopScan removes both the power listener and the
 * discovery listener.
 */
package com.renratro.diag.hardware.wifi;

import com.renratro.diag.deviceinfo.DeviceScanner;
import com.renratro.diag.engine.util.Action1;
import com.renratro.diag.engine.util.Result;
import com.renratro.diag.execution.Scheduler;

public class WifiNetworkScanner implements DeviceScanner<Result<WifiNetwork>> {
  private static final Result<WifiNetwork> HARDWARE_NOT_FOUND = Result.failure("hardwareNotFound");
  private static final Result<WifiNetwork> CANNOT_TURN_WIFI_ON = Result.failure("cannotTurnWifiOn");
  private static final Result<WifiNetwork> CANNOT_START_SCAN = Result.failure("cannotStartScan");
  private final        WifiHardware        hardware;

  public WifiNetworkScanner(final WifiHardware hardware) {
    this.hardware = hardware;
  }

  @Override
  public void startScan(final Scheduler scheduler, final Action1<Result<WifiNetwork>> onResult) {
    // Wraps onResult so that results coming from broadcast callbacks are passed back through the
    // scheduler.
    final Action1<Result<WifiNetwork>> handleResult = result -> scheduler.schedule(() -> onResult.execute(result));
    scheduler.schedule(() -> {
      if (!hardware.exists()) {
        onResult.execute(HARDWARE_NOT_FOUND);
      } else if (hardware.isPoweredOn()) {
        startScanning(handleResult);
      } else {
        tryTurningPowerOn(on -> {
          if (on) {
            startScanning(handleResult);
          } else {
            onResult.execute(CANNOT_TURN_WIFI_ON);
          }
        });
      }
    });
  }

  private void tryTurningPowerOn(final Action1<Boolean> onPowerOn) {
    // The power listener stays registered until stopScan, so ON events before then could start
    // further scans; OFF is ignored while waiting.
    hardware.startPowerEvents(state -> {
      if (state == WifiHardware.WifiState.ON) {
        onPowerOn.execute(true);
      } else if (state == WifiHardware.WifiState.ERROR) {
        onPowerOn.execute(false);
      }
    });

    // The listener is registered before the toggle so the resulting ON or ERROR cannot be missed.
    // A refused toggle reports ERROR at once.
    hardware.togglePower();
  }

  private void startScanning(final Action1<Result<WifiNetwork>> onResult) {
    final boolean startedScan = hardware.startNetworkDiscoveryEvents(network -> onResult.execute(Result.success(network)));

    if (!startedScan) {
      onResult.execute(CANNOT_START_SCAN);
    }
  }

  @Override
  public void stopScan() {
    hardware.stopPowerEvents();
    hardware.stopNetworkDiscoveryEvents();
  }
}
