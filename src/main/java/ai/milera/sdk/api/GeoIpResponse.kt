/*
 * Holds a GeoIP lookup result read from snake_case JSON keys, with nested DNS and ISP details.
 */
package ai.milera.sdk.api

import com.google.gson.annotations.SerializedName

/**
 * Every field defaults to null, so a key missing from the JSON stays null.
 */
data class GeoIpResponse(
    @SerializedName("dns_server") val dnsServer: String? = null,
    @SerializedName("ext_ip") val extIp: String? = null,
    @SerializedName("venue_id") val venueId: String? = null,
    @SerializedName("dns_provider") val dnsProvider: String? = null,
    @SerializedName("dns_info") val dnsInfo: GeoIpDnsInfo? = null,
    @SerializedName("isp_info") val ispInfo: GeoIpIspInfo? = null
)
