// Stand-in for net.measurementlab.ndt7.android.utils.DataConverter (m-lab ndt7 Android client, not served).
package net.measurementlab.ndt7.android.utils

import net.measurementlab.ndt7.android.models.ClientResponse

import java.util.Locale

object DataConverter {
    /** Bits per microsecond are megabits per second. */
    fun convertToMbps(clientResponse: ClientResponse): String {
        val micros = clientResponse.appInfo.elapsedTime
        val mbps = if (micros <= 0) 0.0 else clientResponse.appInfo.numBytes * 8 / micros
        return String.format(Locale.US, "%.2f", mbps)
    }
}
