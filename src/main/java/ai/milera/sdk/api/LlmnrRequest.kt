/*
 * Carries an LLMNR host name and address as a discovery request, serialized under the JSON keys
 * shown.
 */
package ai.milera.sdk.api

import com.google.gson.annotations.SerializedName

data class LlmnrRequest(

    @SerializedName("host")
    val host: String,
    @SerializedName("llmnrIp")
    val ip: String

) : DiscoveryRequestType {

    override fun requestClass(): DiscoveryRequestClass = DiscoveryRequestClass.LLMNRINFO
}
