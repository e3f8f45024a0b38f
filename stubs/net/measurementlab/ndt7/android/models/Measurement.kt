// Stand-in for net.measurementlab.ndt7.android.models.Measurement (m-lab ndt7 Android client, not served):
// a measurement the ndt7 server sends as a text message; kept as the server sent it.
package net.measurementlab.ndt7.android.models

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

data class Measurement(
    @SerializedName("AppInfo") val appInfo: AppInfo? = null,
    @SerializedName("ConnectionInfo") val connectionInfo: JsonObject? = null,
    @SerializedName("BBRInfo") val bbrInfo: JsonObject? = null,
    @SerializedName("TCPInfo") val tcpInfo: JsonObject? = null,
    @SerializedName("Origin") val origin: String? = null,
    @SerializedName("Test") val test: String? = null
)
