/*
 * Listens for Wi-Fi hotspot state broadcasts and reports each one to a callback as a WifiAPState.
 * register() subscribes for the hotspot-change action and at once replays any sticky broadcast it
 * gets back, so the callback learns the current state without waiting for a change. Later
 * broadcasts reach the same mapping through onReceive. unregister() must follow a successful
 * register() on the same context.
 */
package com.renratro.hekarn.core.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.renratro.diag.engine.connectivity.wifi.WifiManagerHelper
import com.renratro.hekarn.core.constants.WifiAPState

class TetherStateMonitor(val context: Context, val completion: (wifiAPState: WifiAPState) -> Unit) : BroadcastReceiver() {

    companion object {
        private const val ACTION_WIFI_AP_CHANGED = "android.net.wifi.WIFI_AP_STATE_CHANGED"
    }

    override fun onReceive(context: Context, intent: Intent) = post(context, intent)

    private fun post(context: Context, intent: Intent) {
        // Intents with any other action are ignored, and the callback is not called.
        when (intent.action) {
            ACTION_WIFI_AP_CHANGED -> {
                // A missing wifi_state extra falls back to 4, which is then matched against the
                // helper constants like any other value, ending in UNKNOWN if none match.
                val wifiState = intent.getIntExtra("wifi_state", 4)
                // Hidden WifiManager soft AP state values
                val wifiAPState = when (wifiState) {
                    WifiManagerHelper.WIFI_AP_STATE_ENABLED -> WifiAPState.ON
                    WifiManagerHelper.WIFI_AP_STATE_ENABLING -> WifiAPState.STARTING
                    WifiManagerHelper.WIFI_AP_STATE_DISABLING -> WifiAPState.STOPPING
                    WifiManagerHelper.WIFI_AP_STATE_FAILED -> WifiAPState.FAILED
                    WifiManagerHelper.WIFI_AP_STATE_DISABLED -> WifiAPState.OFF
                    else -> WifiAPState.UNKNOWN
                }
                completion(wifiAPState)
            }
        }
    }

    fun register() {
        val actions = IntentFilter()
        actions.addAction(ACTION_WIFI_AP_CHANGED)
        // registerReceiver returns the last sticky broadcast for the filter, or null if there is
        // none. A non-null result is handled here immediately.
        context.registerReceiver(this, actions)?.apply {
            post(context, this)
        }
    }

    fun unregister() {
        // Android throws IllegalArgumentException if this receiver is not currently registered
        // with the context.
        context.unregisterReceiver(this)
    }
}
