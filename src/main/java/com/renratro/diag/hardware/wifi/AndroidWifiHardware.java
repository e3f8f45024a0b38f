package com.renratro.diag.hardware.wifi;

import android.content.Context;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;

/**
 * Provides access to the Android operating system's abstract on/off Wi-Fi hardware.
 */
public class AndroidWifiHardware implements WifiHardware {
  private final Context context;
  private final WifiManager manager;
  private WifiChangeMonitor monitor;
  private ScanWifiNetworkReceiver scanWifiNetworkReceiver;

  AndroidWifiHardware(final Context context, final WifiManager manager) {
    this.context = context;
    this.manager = manager;
  }

  @Override
  public boolean exists() {
    return true;
  }

  @Override
  public boolean isPoweredOn() {
    return manager.isWifiEnabled();
  }

  @Override
  public void startPowerEvents(final WifiChangeListener listener) {
    // Unregistering the previous monitor first keeps at most one registered receiver, so an
    // earlier listener stops receiving events.
    stopPowerEvents();
    monitor = new WifiChangeMonitor(context, listener);
  }

  @Override
  public void stopPowerEvents() {
    // Guarded so calling stop twice, or before start, does not throw from unregisterReceiver.
    if (monitor != null) {
      context.unregisterReceiver(monitor);
      monitor = null;
    }
  }

  @Override
  public void togglePower() {
    if (!manager.setWifiEnabled(!manager.isWifiEnabled()) && monitor != null) {
      // A refused toggle brings no state broadcast, so the power listener hears ERROR now.
      monitor.listener.newState(WifiState.ERROR);
    }
  }

  @Override
  public boolean startNetworkDiscoveryEvents(final WifiNetworkFoundListener listener) {
    // Unregistering the previous receiver first keeps at most one registered receiver, so it can
    // always be stopped here.
    stopNetworkDiscoveryEvents();
    scanWifiNetworkReceiver = new ScanWifiNetworkReceiver(manager, listener);
    final IntentFilter intentFilter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
    context.registerReceiver(scanWifiNetworkReceiver, intentFilter);
    // The receiver stays registered even when the scan fails to start.
    return manager.startScan();
  }

  @Override
  public void stopNetworkDiscoveryEvents() {
    if (scanWifiNetworkReceiver != null) {
      context.unregisterReceiver(scanWifiNetworkReceiver);
      scanWifiNetworkReceiver = null;
    }
  }

}
