/*
 * Holds the config key for how many networks to scan, and checks through WifiHardware whether
 * Wi-Fi hardware exists.
 */
package com.renratro.hekarn.core.util

import android.content.Context
import com.renratro.diag.hardware.wifi.WifiHardware

object WifiHardwareUtil {
    const val NUMBER_OF_NETWORKS_TO_SCAN = "numberOfNetworksToScan"
    fun exists(context: Context) = WifiHardware.with(context).exists()
}
