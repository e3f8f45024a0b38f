/*
 * Turns each scan-results broadcast into WifiNetwork values. It reads the manager's latest scan
 * results and the BSSID of the current connection, then reports every result to the listener,
 * marking the result whose BSSID matches the connection as connected.
 */
package com.renratro.diag.hardware.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import java.util.List;

class ScanWifiNetworkReceiver extends BroadcastReceiver {
  private final WifiHardware.WifiNetworkFoundListener listener;
  private final WifiManager              manager;

  ScanWifiNetworkReceiver(final WifiManager manager, final WifiHardware.WifiNetworkFoundListener listener) {
    this.listener = listener;
    this.manager = manager;
  }

  @Override
  public void onReceive(final Context context, final Intent intent) {
    final List<ScanResult> scanResults = manager.getScanResults();
    final String connectedWifiMacAddress = manager.getConnectionInfo().getBSSID();

    for (final ScanResult scanResult : scanResults) {
      // When the connection BSSID is null, no result is marked as connected.
      final boolean isCurrentConnectedWifi = connectedWifiMacAddress != null && connectedWifiMacAddress.equals(scanResult.BSSID);
      listener.newNetwork(new WifiNetwork(scanResult.SSID, scanResult.BSSID, scanResult.frequency, scanResult.capabilities,
        scanResult.level, isCurrentConnectedWifi));
    }
  }
}
