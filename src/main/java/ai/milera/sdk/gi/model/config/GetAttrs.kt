/*
 * Gson model that names where to read attributes: XPath, JSON-path and jspath lists, plus the map,
 * metaparam and fill_value strings. Every field is null when the JSON omits it, except
 * isExtractVariable, which defaults to false.
 */
package ai.milera.sdk.gi.model.config

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class GetAttrs(
    @Expose
    @SerializedName("xpaths")
    var xpaths: List<String>? = null,
    @Expose
    @SerializedName("metaparam")
    var metaparam: String? = null,
    @Expose
    @SerializedName("map")
    var map: String? = null,
    @Expose
    @SerializedName("json_paths")
    var jsonPaths: List<String>? = null,
    @Expose
    @SerializedName("jspaths")
    var jspaths: List<JSPath>? = null,
    @Expose
    @SerializedName("fill_value")
    var fillValue: String? = null,
    @Expose
    @SerializedName("extract_variable")
    var isExtractVariable: Boolean = false
)
