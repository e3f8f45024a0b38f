/*
 * Offers static logging helpers with two paths: i, e and log print through the orhanobut Logger
 * only when enableDebugLogs is set, while s always builds a WixiLogMessage and hands it to the
 * WixiLogger instance.
 */
package ai.milera.sdk.discovery.utils

import ai.milera.sdk.wixicore.WixiCategory
import ai.milera.sdk.wixicore.WixiErrorCode
import ai.milera.sdk.wixicore.WixiLogLevel
import ai.milera.sdk.wixicore.WixiLogMessage
import ai.milera.sdk.wixicore.WixiLogger
import java.util.Date

class SdkLogs {
    companion object {
        const val TAG = "SdkLogs"
        /**
         * Because this is const false, every i and e call prints nothing.
         */
        private const val enableDebugLogs = false

        fun i(tag: String, message: String, throwable: Throwable? = null) {
            if (enableDebugLogs) com.orhanobut.logger.Logger.i("$tag $message")
        }

        fun i(tag: String, data: String) {
            if (enableDebugLogs) com.orhanobut.logger.Logger.i("$tag $data")
        }

        fun i(data: String) {
            i(TAG, data)
        }

        @JvmOverloads
        fun e(tag: String, message: String, throwable: Throwable? = null): Int {
            if (enableDebugLogs) {
                com.orhanobut.logger.Logger.e("$tag $message")
            }
            // Returns -1 whether or not anything was printed.
            return -1
        }

        fun log(state: String) {
            var state = state
            val id = Thread.currentThread().id
            // Prefixes the calling thread's id, so state "scan" on thread 12 becomes " [Tid:12] -
            // scan".
            state = " [Tid:$id] - $state"
            i("SdkLogs", state)
        }

        fun s(tag: String, data: String) {
            val logger = WixiLogger.getInstance()
            // Stamped with the current time via WixiLogger.formatter, at Info level with NoError
            // and Generic category, and the tag passed through.
            val log = WixiLogMessage(WixiLogger.formatter.format(Date()), data, WixiLogLevel.Info, WixiErrorCode.NoError, WixiCategory.Generic, tag)
            logger.onLog(log)
        }
    }

}
