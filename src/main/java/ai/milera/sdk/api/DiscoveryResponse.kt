/*
 * Maps each JSON key onto a same-named String property; discoverId and discoveryId are separate
 * keys, and itemType stays a raw String.
 */
package ai.milera.sdk.api

import com.google.gson.annotations.SerializedName

data class DiscoveryResponse(
    @SerializedName("clientId")
    val clientId: String,
    @SerializedName("goId")
    val goId: String,
    @SerializedName("discoverId")
    val discoverId: String,
    @SerializedName("discoveryId")
    val discoveryId: String,
    @SerializedName("itemType")
    val itemType: String,
    @SerializedName("logStreamName")
    val logStreamName: String
)
