/*
 * Wraps a device IP and its XML text as a discovery request.
 */
package ai.milera.sdk.api

import com.google.gson.annotations.SerializedName

data class UPnpRequest(
        @SerializedName("ip")
        val ip: String,

        @SerializedName("xml")
        val xml: String) : DiscoveryRequestType {
    /**
     * Constant tag that marks this request as UPnP.
     */
    override fun requestClass(): DiscoveryRequestClass {
        return DiscoveryRequestClass.UPNP
    }
}
