/*
 * Reports a host together with its list of DNS latency samples as a DiscoveryRequestType.
 */
package ai.milera.sdk.api

import com.google.gson.annotations.SerializedName

data class DnsLatencyRequest (
    @SerializedName(value = "host") val host : String,
    @SerializedName(value = "dnsLatencies") val dnsLatencies : List<Float>
): DiscoveryRequestType {
    /**
     * Always returns DNSLATENCY, the tag that labels this item's type.
     */
    override fun requestClass(): DiscoveryRequestClass {
        return DiscoveryRequestClass.DNSLATENCY
    }
}
