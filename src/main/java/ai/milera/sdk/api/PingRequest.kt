/*
 * Describes a PING discovery request by IP, where mac may be null.
 */
package ai.milera.sdk.api

import com.google.gson.annotations.SerializedName

data class PingRequest(

    @SerializedName("ip")
    val ip: String,

    @SerializedName("mac")
    val mac: String?
) : DiscoveryRequestType {
    override fun requestClass() = DiscoveryRequestClass.PING
}
