/*
 * Holds one tip as Gson maps it from JSON: metadata, an id, a title, short and long text, an icon
 * URL, more info and an action id, each under its annotated key.
 */
package ai.milera.sdk.api

import com.google.gson.annotations.SerializedName

data class Tip(
        @SerializedName("meta")
        val meta: Meta,

        @SerializedName("tipId")
        val id : String,

        @SerializedName("tipTitle")
        val title: String,

        @SerializedName("tipShortDescription")
        val shortDescription: String,

        @SerializedName("tipLongDescription")
        val longDescription: String,

        @SerializedName("tipIcon")
        val iconUrl: String,

        @SerializedName("moreInfo")
        val moreInfo: String,

        @SerializedName("actionId")
        val actionId: String)
