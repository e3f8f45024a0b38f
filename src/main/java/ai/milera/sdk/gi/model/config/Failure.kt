/*
 * Gson model of a failure block holding numeric codes and strings; either list is null when the
 * JSON omits it.
 */
package ai.milera.sdk.gi.model.config

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class Failure(
    @Expose
    @SerializedName("codes")
    var codes: List<Int>? = null,
    @Expose
    @SerializedName("strings")
    var strings: List<String>? = null
)
