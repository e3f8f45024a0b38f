/*
 * Delegates to NfcHardware to check whether NFC hardware exists.
 */
package com.renratro.hekarn.core.util

import android.content.Context
import com.renratro.diag.hardware.nfc.NfcHardware

object NfcHardwareUtil {
    fun exists(context: Context) = NfcHardware.with(context).exists()
}
