/*
 * Gson model of one jspath entry: its path, type and delimiter strings, each null when the JSON
 * omits it.
 */
package ai.milera.sdk.gi.model.config

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class JSPath(
    @Expose
    @SerializedName("path")
    var path: String? = null,
    @Expose
    @SerializedName("type")
    var type: String? = null,
    @Expose
    @SerializedName("delimiter")
    var delimiter: String? = null
)
