/*
 * Holds one access point's SSID, BSSID, frequency, capabilities, signal level and whether it is
 * the current connection.
 */
package com.renratro.diag.hardware.wifi;

/**
 * A Wi-Fi network.
 */
public class WifiNetwork {
  public final String SSID;
  public       boolean isConnected;
  public final String BSSID;
  public final int frequency;
  public       String  capabilities;
  public       int     level;

  public WifiNetwork(final String SSID, final String BSSID, final int frequency, final String capabilities, final int level,
                     final boolean isConnected) {
    this.SSID = SSID;
    this.BSSID = BSSID;
    this.frequency = frequency;
    this.capabilities = capabilities;
    this.level = level;
    this.isConnected = isConnected;
  }

  /**
   * @return a human-readable name for this network.
   */
  public String getSSIDOrAddress() {
    // An empty SSID falls back to the BSSID; SSID must not be null here.
    return !this.SSID.isEmpty() ? this.SSID : this.BSSID;
  }
}
