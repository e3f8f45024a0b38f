/*
 * Holds DNS latency test settings read from snake_case JSON keys; only dnsServers is nullable, so
 * callers must handle a missing dns_servers key.
 */
package ai.milera.sdk.api

import com.google.gson.annotations.SerializedName

data class DnsLatencyConfig(
    @SerializedName(value = "active") val active: Boolean,
    @SerializedName(value = "timeout") val timeout: Int,
    @SerializedName(value = "num_samples") val numSamples: Int,
    @SerializedName(value = "sites_description") val sitesDescription: List<SiteDescription>,
    @SerializedName(value = "dns_servers") val dnsServers: List<String>?
)
