/*
 * Gson model of the form attributes to update and to skip, both as UpdateAttrs lists that are null
 * when absent.
 */
package ai.milera.sdk.gi.model.config

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class Form(
    @Expose
    @SerializedName("update_attrs")
    var updateAttrs: List<UpdateAttrs>? = null,
    @Expose
    @SerializedName("skip_attrs")
    var skipAttrs: List<UpdateAttrs>? = null
)
