/*
 * Pairs an item key of type DiscoveryResponse with raw JSON that the caller still has to parse.
 */
package ai.milera.sdk.api

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

data class InsightsResource(
    @SerializedName("itemKey")
    val itemKey: DiscoveryResponse,
    @SerializedName("itemJson")
    val itemJson: JsonElement
)
