/*
 * Gson model of one step, which holds only its nullable action name.
 */
package ai.milera.sdk.gi.model.config

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class Step(
    @Expose
    @SerializedName("action")
    var action: String? = null
)
