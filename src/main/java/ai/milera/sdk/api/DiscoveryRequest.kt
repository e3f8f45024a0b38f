/*
 * Pairs a DiscoveryRequestClass tag with an item already serialized to a JSON string.
 */
package ai.milera.sdk.api

import com.google.gson.annotations.SerializedName

data class DiscoveryRequest(
    @SerializedName(value = "itemType") val itemType: DiscoveryRequestClass,
    @SerializedName(value = "itemJson") val itemJson: String
)
