/*
 * Fallback tethering hardware for devices without a WifiManager. It reports absent and disabled,
 * ignores every command, and never invokes the state callback.
 */
package com.renratro.hekarn.core.hardware

import com.renratro.hekarn.core.constants.WifiAPState

class NoWifiTetheringHardware : WifiTetheringHardware {
    override fun exists(): Boolean = false

    override fun isEnabled(): Boolean = false

    override fun startTether() {
    }

    override fun stopTether() {
    }

    override fun toggle() {
    }

    override fun startTetheringEvents(onStateChanged: (WifiAPState) -> Unit) {
    }

    override fun stopTetheringEvents() {
    }
}
