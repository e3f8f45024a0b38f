/*
 * Gson model of one HTTP header name and value, with the attributes to update from it; all fields
 * are nullable.
 */
package ai.milera.sdk.gi.model.config

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class Hdr(
    @Expose
    @SerializedName("name")
    var name: String? = null,
    @Expose
    @SerializedName("value")
    var value: String? = null,
    @Expose
    @SerializedName("update_attrs")
    var updateAttrs: List<UpdateAttrs>? = null
)
