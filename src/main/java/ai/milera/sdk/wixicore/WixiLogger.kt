/*
 * One shared logger writes each message to Logcat under the message's tag, at the Logcat level
 * that matches its level, with its timestamp in front of the text. The formatter gives each
 * calling thread its own date format for building those timestamps.
 */
package ai.milera.sdk.wixicore

import android.util.Log

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale

/** SDK log sink: writes each message to Logcat. */
class WixiLogger private constructor() {

    fun onLog(message: WixiLogMessage) {
        val text = "${message.timestamp} ${message.message}"
        when (message.level) {
            WixiLogLevel.Error -> Log.e(message.tag, text)
            WixiLogLevel.Debug -> Log.d(message.tag, text)
            WixiLogLevel.Info -> Log.i(message.tag, text)
        }
    }

    companion object {
        private val instance = WixiLogger()

        /** SimpleDateFormat is not thread-safe: each thread gets its own. */
        private val formatters = ThreadLocal.withInitial<DateFormat> {
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
        }

        /**
         * get() never returns null here, because withInitial supplies a value for every thread.
         */
        val formatter: DateFormat get() = formatters.get()!!

        fun getInstance(): WixiLogger = instance
    }
}
