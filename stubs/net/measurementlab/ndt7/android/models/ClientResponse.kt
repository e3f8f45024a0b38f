// Stand-in for net.measurementlab.ndt7.android.models.ClientResponse (m-lab ndt7 Android client, not served):
// what the client itself measured so far in one direction.
package net.measurementlab.ndt7.android.models

import com.google.gson.annotations.SerializedName

data class ClientResponse(
    @SerializedName("AppInfo") val appInfo: AppInfo,
    @SerializedName("Origin") val origin: String = "client",
    @SerializedName("Test") val test: String
)

/** elapsedTime in microseconds, numBytes moved in that time. */
data class AppInfo(
    @SerializedName("ElapsedTime") val elapsedTime: Long,
    @SerializedName("NumBytes") val numBytes: Double
)
