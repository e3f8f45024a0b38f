/*
 * Common tethering contract, with a factory that picks the implementation based on whether a
 * WifiManager is available. stopTetheringEvents releases whatever startTetheringEvents registered.
 */
package com.renratro.hekarn.core.hardware

import android.content.Context
import android.net.wifi.WifiManager
import com.renratro.hekarn.core.constants.WifiAPState

interface WifiTetheringHardware {
    companion object {
        /**
         * Looks up the service on the application context. A null WifiManager yields the no-op
         * implementation; otherwise the Android implementation receives the original context.
         */
        fun with(context: Context): WifiTetheringHardware {
            val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager?
            return if (wifiManager == null) {
                NoWifiTetheringHardware()
            } else {
                AndroidWifiTetheringHardware(context)
            }
        }
    }
    fun exists(): Boolean
    fun isEnabled(): Boolean
    fun startTether()
    fun stopTether()
    fun toggle()
    fun startTetheringEvents(onStateChanged: (WifiAPState) -> Unit)
    fun stopTetheringEvents()
}
