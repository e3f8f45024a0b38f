/*
 * Holds ISP, connection and location details for an external IP, as Gson reads them from
 * snake_case JSON. Every field is nullable and defaults to null, so absent keys leave fields null.
 */
package ai.milera.sdk.api

import com.google.gson.annotations.SerializedName

/**
 * Some property names differ from their keys: as maps to asn and ip_routing_type to
 * ispRoutingType. The timezone value is typed as Number, not as a fixed numeric type.
 */
data class GeoIpIspInfo(
        @SerializedName("as") val asn: Int? = null,
        @SerializedName("city") val city: String? = null,
        @SerializedName("connection_type") val connectionType: String? = null,
        @SerializedName("country") val country: String? = null,
        @SerializedName("country_code") val countryCode: String? = null,
        @SerializedName("ext_ip") val extIp: String? = null,
        @SerializedName("ip_routing_type") val ispRoutingType: String? = null,
        @SerializedName("isp") val isp: String? = null,
        @SerializedName("isp_code") val ispCode: String? = null,
        @SerializedName("lat") val lat: Float? = null,
        @SerializedName("line_speed") val lineSpeed: String? = null,
        @SerializedName("lon") val lon: Float? = null,
        @SerializedName("postal_code") val postalCode: String? = null,
        @SerializedName("region") val region: String? = null,
        @SerializedName("region_name") val regionName: String? = null,
        @SerializedName("timezone") val timezone: Number? = null
)
