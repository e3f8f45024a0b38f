/*
 * Pairs a hostname with its description, mapped to JSON keys by Gson.
 */
package ai.milera.sdk.api

import com.google.gson.annotations.SerializedName

data class SiteDescription(
        @SerializedName("hostname")
        val hostname: String,

        @SerializedName("description")
        val description: String)
