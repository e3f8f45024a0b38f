package com.renratro.diag.hardware.wifi;

import android.content.Context;
import android.net.wifi.WifiManager;

/**
 * Provides access to the operating system's abstract on/off Wi-Fi hardware.
 */
public interface WifiHardware {
  static WifiHardware with(final Context context) {
    // The application context is used for the manager so it does not hold on to an activity.
    final WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

    if (wifiManager == null) {
      return new NoWifiHardware();
    }

    return new AndroidWifiHardware(context, wifiManager);
  }

  enum WifiAPState {
    CONNECTED, DISCONNECTED, ERROR
  }

  interface WifiAccessPointChangeListener {
    void newState(WifiAPState state);
  }

  enum WifiState {
    ON, OFF, ERROR
  }

  interface WifiChangeListener {
    void newState(WifiState state);
  }

  interface WifiNetworkFoundListener {
    void newNetwork(WifiNetwork network);
  }

  /**
   * whether the device has Wi-Fi hardware.
   */
  boolean exists();

  /**
   * whether Wi-Fi is currently turned on.
   */
  boolean isPoweredOn();

  /**
   * notifies the given listener of Wi-Fi on/off events.
   *
   * @param listener the change listener.
   */
  void startPowerEvents(WifiChangeListener listener);

  /**
   * stops notifying the listener of Wi-Fi on/off events.
   */
  void stopPowerEvents();

  /**
   * toggles Wi-Fi power.
   */
  void togglePower();

  /**
   * Returns false when the scan could not be started; results may arrive later through the
   * listener.
   */
  boolean startNetworkDiscoveryEvents(WifiNetworkFoundListener listener);

  void stopNetworkDiscoveryEvents();


}
