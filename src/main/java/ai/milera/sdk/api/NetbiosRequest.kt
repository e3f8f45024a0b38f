/*
 * Carries a host and a NetBIOS IP as a discovery request.
 */
package ai.milera.sdk.api

import com.google.gson.annotations.SerializedName

data class NetbiosRequest(

    @SerializedName("host")
    val host: String,

    @SerializedName("netbiosIp")
    val netbiosIp: String
) : DiscoveryRequestType {
    /**
     * Always reports NETBIOSINFO, whatever the field values.
     */
    override fun requestClass() = DiscoveryRequestClass.NETBIOSINFO
}
