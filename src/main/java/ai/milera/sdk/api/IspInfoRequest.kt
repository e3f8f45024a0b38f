/*
 * Wraps ISP data as one string for a discovery request.
 */
package ai.milera.sdk.api

import com.google.gson.annotations.SerializedName

data class IspInfoRequest(
    @SerializedName("ispData")
    val ispData: String
) : DiscoveryRequestType {
    /**
     * Always returns ISPINFO for this request type.
     */
    override fun requestClass(): DiscoveryRequestClass {
        return DiscoveryRequestClass.ISPINFO
    }
}
