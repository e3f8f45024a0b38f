package com.renratro.diag.hardware.wifi;

import com.renratro.diag.deviceinfo.DeviceScanner;
import com.renratro.diag.engine.util.Action1;
import com.renratro.diag.engine.util.Result;
import com.renratro.diag.execution.Scheduler;

/**
 * DeviceScanner that finds ssid of nearby wifi networks. When the scan starts, wifi is turned on if it is not already;
 * if wifi cannot be turned on, a Failure Result will be sent.
 *
 * @deprecated Use WifiNetworkScanner, which receives a WifiNetwork. This has the same functionality.
 */
@Deprecated
public class WifiScanner implements DeviceScanner<Result<String>> {
  private static final Result<String> HARDWARE_NOT_FOUND = Result.failure("hardwareNotFound");
  private static final Result<String> CANNOT_TURN_WIFI_ON = Result.failure("cannotTurnWifiOn");
  private static final Result<String> CANNOT_START_SCAN = Result.failure("cannotStartScan");
  private final        WifiHardware   hardware;

  public WifiScanner(final WifiHardware hardware) {
    this.hardware = hardware;
  }

  @Override
  public void startScan(final Scheduler scheduler, final Action1<Result<String>> onResult) {
    // Results posted from broadcast callbacks are handed back through the scheduler so onResult
    // runs in the same execution context as the start.
    final Action1<Result<String>> handleResult = result -> scheduler.schedule(() -> onResult.execute(result));
    scheduler.schedule(() -> {
      if (!hardware.exists()) {
        onResult.execute(HARDWARE_NOT_FOUND);
      } else if (hardware.isPoweredOn()) {
        startScanning(handleResult);
      } else {
        // Wi-Fi is switched on when off; the scan starts only once an ON state is observed.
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
    // Only ON and ERROR settle the attempt; OFF and transitional states keep waiting, and this
    // listener stays registered afterwards.
    hardware.startPowerEvents(state -> {
      if (state == WifiHardware.WifiState.ON) {
        onPowerOn.execute(true);
      } else if (state == WifiHardware.WifiState.ERROR) {
        onPowerOn.execute(false);
      }
    });

    // Assumes power is currently off; toggling sends the device toward on.
    hardware.togglePower();
  }

  private void startScanning(final Action1<Result<String>> onResult) {
    // Only the display name is passed on, falling back to the BSSID when the SSID is empty.
    final boolean startedScan = hardware.startNetworkDiscoveryEvents(network -> onResult.execute(Result.success(network.getSSIDOrAddress())));

    // A scan that fails to start is reported once, directly, not through the scheduler.
    if (!startedScan) {
      onResult.execute(CANNOT_START_SCAN);
    }
  }

  @Override
  public void stopScan() {
    // Stops network events and any power listener registered while switching Wi-Fi on.
    hardware.stopPowerEvents();
    hardware.stopNetworkDiscoveryEvents();
  }
}
