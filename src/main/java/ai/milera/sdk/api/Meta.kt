/*
 * Holds client, discovery and creation-time metadata as string properties, each mapped by Gson to
 * the JSON key named in its SerializedName annotation.
 */
package ai.milera.sdk.api

import com.google.gson.annotations.SerializedName

/**
 * discoverId and discoveryId are separate properties with their own JSON keys.
 */
data class Meta(
    @SerializedName("clientId")
    val clientId: String,

    @SerializedName("goId")
    val goId: String,

    @SerializedName("discoverId")
    val discoverId: String,

    @SerializedName("discoveryId")
    val discoveryId: String,

    @SerializedName("createdAt")
    val createdAt: String,

    @SerializedName("createdAtFormat")
    val createdAtFormat: String,

    @SerializedName("createdAtTimezone")
    val createdAtTimezone: String,

    @SerializedName("log")
    val log: String
)
