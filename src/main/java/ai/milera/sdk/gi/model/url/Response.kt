/*
 * Maps the JSON "urls" array to a nullable list of Url entries through Gson.
 */
package ai.milera.sdk.gi.model.url

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class Response(
        @Expose
        @SerializedName("urls") var urls: List<Url>? = null
)
