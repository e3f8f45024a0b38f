/*
 * Pairs one IP with a list of hostnames as a REVERSEDNS discovery request.
 */
package ai.milera.sdk.api

import com.google.gson.annotations.SerializedName

data class ReverseDnsRequest(

    @SerializedName("ip")
    val ip: String,

    @SerializedName("hostnames")
    val hostnames: List<String>
) : DiscoveryRequestType {
    override fun requestClass() = DiscoveryRequestClass.REVERSEDNS
}
