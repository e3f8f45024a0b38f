package com.renratro.diag.deviceinfo.wifi;

/**
 * The Wi-Fi radio state, a WifiManager.WIFI_STATE_* value.
 */
public class WifiSettings {
    /**
     * Nothing checks this, so any int can arrive here.
     */
    public final int state;

    public WifiSettings(int state) {
        this.state = state;
    }
}
