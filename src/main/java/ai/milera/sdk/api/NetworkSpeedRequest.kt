/*
 * Wraps one string under the networkSpeedNDT7 key as a discovery request of class NETWORKSPEED.
 */
package ai.milera.sdk.api

import com.google.gson.annotations.SerializedName

data class NetworkSpeedRequest(

    @SerializedName("networkSpeedNDT7")
    val networkSpeedNDT7: String
) : DiscoveryRequestType {
    override fun requestClass() = DiscoveryRequestClass.NETWORKSPEED
}
