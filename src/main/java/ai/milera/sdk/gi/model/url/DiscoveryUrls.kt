/*
 * Wraps the Gson-mapped "response" object, which stays null when the JSON omits that key.
 */
package ai.milera.sdk.gi.model.url

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class DiscoveryUrls(
        @Expose
        @SerializedName("response")
        var response: Response? = null
)
