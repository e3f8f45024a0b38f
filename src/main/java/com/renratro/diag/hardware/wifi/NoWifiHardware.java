package com.renratro.diag.hardware.wifi;

/**
 * A Wi-Fi abstraction that exists, so that the presence of a Wi-Fi receiver doesn't have to be queried from somewhere
 * else. Use the methods of this class as if a normal WifiHardware existed.
 */
public class NoWifiHardware implements WifiHardware {
  @Override
  public boolean exists() {
    return false;
  }

  @Override
  public boolean isPoweredOn() {
    return false;
  }

  @Override
  public void startPowerEvents(final WifiChangeListener listener) {}

  @Override
  public void stopPowerEvents() {}

  @Override
  public void togglePower() {}

  @Override
  public boolean startNetworkDiscoveryEvents(final WifiNetworkFoundListener listener) {
    return false;
  }

  @Override
  public void stopNetworkDiscoveryEvents() {}
}
