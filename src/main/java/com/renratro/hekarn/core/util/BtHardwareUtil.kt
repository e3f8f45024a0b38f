/*
 * Delegates to BtHardware to check whether Bluetooth hardware exists.
 */
package com.renratro.hekarn.core.util

import android.content.Context
import com.renratro.diag.hardware.bluetooth.BtHardware

object BtHardwareUtil {
    fun exists(context: Context) = BtHardware.with(context).exists()
}
