/*
 * Carries a source IP and a list of string items, sent under sourceIp and data.
 */
package ai.milera.sdk.api

import com.google.gson.annotations.SerializedName

data class InspectRequest(
    @SerializedName("sourceIp")
    val ip: String,
    @SerializedName("data")
    val items: List<String>
)
