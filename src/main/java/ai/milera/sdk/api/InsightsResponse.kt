/*
 * Wraps the list of insight resources read from the JSON key resources.
 */
package ai.milera.sdk.api

import com.google.gson.annotations.SerializedName

data class InsightsResponse(
    @SerializedName("resources")
    val resources: List<InsightsResource>
)
