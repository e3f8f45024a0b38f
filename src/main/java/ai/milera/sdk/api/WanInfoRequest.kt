/*
 * Carries a device's IP, make, model and two text payloads as a WAN info discovery request.
 */
package ai.milera.sdk.api

import com.google.gson.annotations.SerializedName

data class WanInfoRequest(
    @SerializedName("ip")
    val ip: String,

    @SerializedName("make")
    val make: String,

    @SerializedName("model")
    val model: String,

    @SerializedName("data")
    val data: String,

    @SerializedName("controlData")
    val controlData: String
) : DiscoveryRequestType {
    /**
     * Constant tag; as a method rather than a field, Gson does not serialize it.
     */
    override fun requestClass(): DiscoveryRequestClass {
        return DiscoveryRequestClass.WANINFO
    }
}
