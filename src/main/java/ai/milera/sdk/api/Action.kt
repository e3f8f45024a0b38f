/*
 * Gson-mapped action record whose JSON keys differ from the Kotlin property names, linked to a
 * follow-up action through nextActionId.
 */
package ai.milera.sdk.api

import com.google.gson.annotations.SerializedName

internal data class Action(
    @SerializedName("meta") val meta: Meta,
    @SerializedName("actionId") val id: String,
    @SerializedName("actionTitle") val title: String,
    @SerializedName("actionShortDescription") val shortDescription: String,
    @SerializedName("actionLongDescription") val longDescription: String,
    @SerializedName("actionIcon") val icon: String,
    @SerializedName("nextActionId") val nextActionId: String,
)
