/*
 * Describes a ROUTER discovery request; ip, make and model default to null, so only data must be
 * given when constructing one.
 */
package ai.milera.sdk.api

import com.google.gson.annotations.SerializedName

data class RouterRequest(
    @SerializedName("ip")
    val ip: String? = null,

    @SerializedName("make")
    val make: String? = null,

    @SerializedName("model")
    val model: String? = null,

    @SerializedName("data")
    val data: String
) : DiscoveryRequestType {
    override fun requestClass() = DiscoveryRequestClass.ROUTER
}
