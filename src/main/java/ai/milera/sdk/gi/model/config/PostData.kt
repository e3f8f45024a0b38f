/*
 * Gson model of a POST body string and the attributes to update from it; both are nullable.
 */
package ai.milera.sdk.gi.model.config

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class PostData(
    @Expose
    @SerializedName("body")
    var body: String? = null,
    @Expose
    @SerializedName("update_attrs")
    var updateAttrs: List<UpdateAttrs>? = null
)
