/*
 * Gson maps the JSON keys clientId and authToken onto these strings.
 */
package ai.milera.sdk.api

import com.google.gson.annotations.SerializedName

data class Enrollment(
        @SerializedName("clientId") val clientId: String,
        @SerializedName("authToken") val authToken: String
)
