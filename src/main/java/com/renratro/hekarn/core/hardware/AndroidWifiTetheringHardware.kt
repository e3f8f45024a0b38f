/*
 * Drives Wi-Fi tethering through WifiManagerHelper and reports access-point state changes through
 * a TetherStateMonitor. State queries and tether commands go straight to the helper. Event
 * delivery keeps at most one registered monitor: startTetheringEvents replaces it and
 * stopTetheringEvents releases it.
 */
package com.renratro.hekarn.core.hardware

import android.content.Context
import com.renratro.hekarn.core.constants.WifiAPState
import com.renratro.hekarn.core.helper.WifiManagerHelper
import com.renratro.hekarn.core.receiver.TetherStateMonitor

class AndroidWifiTetheringHardware(private val context: Context) : WifiTetheringHardware {
    private var monitor: TetherStateMonitor? = null
    private val wifiManagerHelper = WifiManagerHelper(this.context)

    /**
     * WifiTetheringHardware.with creates this class only when a WifiManager is available.
     */
    override fun exists(): Boolean = true

    override fun isEnabled(): Boolean = wifiManagerHelper.isWifiApEnabled()

    override fun startTether() = wifiManagerHelper.startTether()

    override fun stopTether() = wifiManagerHelper.stopTether()

    /**
     * Reads the current AP state and requests the opposite, so an enabled AP becomes a request to
     * disable.
     */
    override fun toggle() {
        val enableTether = !wifiManagerHelper.isWifiApEnabled()
        wifiManagerHelper.changeWiFiTetheringState(enableTether)
    }

    override fun startTetheringEvents(onStateChanged: (WifiAPState) -> Unit) {
        // Unregistering any previous monitor first keeps a single receiver registered and drops
        // the old callback.
        stopTetheringEvents()
        monitor = TetherStateMonitor(context, onStateChanged).also {
            it.register()
        }
    }

    /**
     * With no monitor this only clears the field, so repeated calls do nothing more.
     */
    override fun stopTetheringEvents() {
        monitor?.unregister()
        monitor = null
    }
}
