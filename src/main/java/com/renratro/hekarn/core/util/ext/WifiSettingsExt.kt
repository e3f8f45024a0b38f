/*
 * Returns true only when the Wi-Fi state equals WifiManager's unknown-state constant.
 */
package com.renratro.hekarn.core.util.ext

import android.net.wifi.WifiManager
import com.renratro.diag.deviceinfo.wifi.WifiSettings

internal fun WifiSettings.isStateUnknown(): Boolean {
    return this.state == WifiManager.WIFI_STATE_UNKNOWN
}
