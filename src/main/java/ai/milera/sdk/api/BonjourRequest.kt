/*
 * Holds one Bonjour service record as non-null strings for Gson and always reports its request
 * class as BONJOUR.
 */
package ai.milera.sdk.api

import com.google.gson.annotations.SerializedName

/**
 * tech3 - see [DiscoveryRequestType].
 */
data class BonjourRequest(
    @SerializedName("ip") val ip: String,
    @SerializedName("txt") val txt: String,
    @SerializedName("serviceType") val serviceType: String,
    @SerializedName("hostname") val hostname: String,
    @SerializedName("name") val name: String,
    @SerializedName("service") val service: String
) : DiscoveryRequestType {
    /**
     * The class is fixed for this type, unlike a batch, whose class is passed in.
     */
    override fun requestClass(): DiscoveryRequestClass = DiscoveryRequestClass.BONJOUR
}
