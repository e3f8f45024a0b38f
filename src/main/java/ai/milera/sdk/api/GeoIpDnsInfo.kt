/*
 * Holds DNS details that Gson reads from snake_case JSON keys. Every field is nullable and
 * defaults to null, so absent keys leave fields null.
 */
package ai.milera.sdk.api

import com.google.gson.annotations.SerializedName

/**
 * The JSON key as is read into asn because as is a Kotlin keyword.
 */
data class GeoIpDnsInfo(
        @SerializedName("as") val asn: Int? = null,
        @SerializedName("country") val country: String? = null,
        @SerializedName("country_code") val countryCode: String? = null,
        @SerializedName("dns_provider") val dnsProvider: String? = null,
        @SerializedName("dns_resolver") val dnsResolver: String? = null,
        @SerializedName("isp") val isp: String? = null,
        @SerializedName("isp_code") val ispCode: String? = null,
        @SerializedName("region") val region: String? = null,
        @SerializedName("region_name") val regionName: String? = null
)
