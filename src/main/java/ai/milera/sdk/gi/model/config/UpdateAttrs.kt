/*
 * Gson model of one attribute to update: its name, map, type and formula name, each nullable. The
 * generate and generate_new flags default to false when the JSON omits them.
 */
package ai.milera.sdk.gi.model.config

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class UpdateAttrs(
    @Expose
    @SerializedName("name")
    var name: String? = null,
    @Expose
    @SerializedName("map")
    var map: String? = null,
    @Expose
    @SerializedName("type")
    var type: String? = null,
    @Expose
    @SerializedName("formula_name")
    var formulaName: String? = null,
    @Expose
    @SerializedName("generate")
    var isGenerate: Boolean = false,
    @Expose
    @SerializedName("generate_new")
    var isGenerateNew: Boolean = false
)
