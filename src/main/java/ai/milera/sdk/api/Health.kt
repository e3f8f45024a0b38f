/*
 * Holds a health result read from JSON: an overall score plus string-keyed site scores, capability
 * flags, ISP parameters and internet health values.
 */
package ai.milera.sdk.api

import com.google.gson.annotations.SerializedName

/**
 * The JSON keys healthId and healthScore map to the shorter names id and score.
 */
data class Health(
    @SerializedName("meta") val meta: Meta,
    @SerializedName("healthId") val id: String,
    @SerializedName("healthScore") val score: Float,
    @SerializedName("siteScores") val siteScores: Map<String, Float>,
    @SerializedName("capabilities") val capabilities: Map<String, Boolean>,
    @SerializedName("ispParameters") val ispParameters: Map<String, String>,
    @SerializedName("internetHealth") val internetHealth: Map<String, Float>,
)
