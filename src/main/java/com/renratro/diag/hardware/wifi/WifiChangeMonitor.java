/*
 * Receives Wi-Fi state-change broadcasts and maps each adapter state to ON, OFF or ERROR for one
 * listener. The constructor registers the receiver itself, so whoever creates it must unregister
 * it.
 */
package com.renratro.diag.hardware.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;

public class WifiChangeMonitor extends BroadcastReceiver {
  WifiHardware.WifiChangeListener listener;

  WifiChangeMonitor(Context context, WifiHardware.WifiChangeListener listener) {
    context.registerReceiver(this, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
    this.listener = listener;
  }

  @Override
  public void onReceive(final Context context, final Intent intent) {
    final String action = intent.getAction();
    if (action != null && action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
      // A broadcast without the state extra defaults to unknown, which is reported as ERROR.
      final int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
      final WifiHardware.WifiState value = forAdapterState(state);

      if (value != null)
        listener.newState(value);
    }
  }

  /**
   * Transitional states such as enabling and disabling map to null and are not reported, so the
   * listener sees only settled states.
   */
  private static WifiHardware.WifiState forAdapterState(final int state) {
    switch (state) {
      case WifiManager.WIFI_STATE_ENABLED:
        return WifiHardware.WifiState.ON;
      case WifiManager.WIFI_STATE_DISABLED:
        return WifiHardware.WifiState.OFF;
      case WifiManager.WIFI_STATE_UNKNOWN:
        return WifiHardware.WifiState.ERROR;
      default:
        return null;
    }
  }
}
