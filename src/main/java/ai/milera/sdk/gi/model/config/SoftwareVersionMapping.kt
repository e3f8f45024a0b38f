/*
 * Gson model that links a software version to a login formula name and a default admin; both are
 * nullable.
 */
package ai.milera.sdk.gi.model.config

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class SoftwareVersionMapping(
    @Expose
    @SerializedName("login_formula_name")
    var loginFormulaName: String? = null,
    @Expose
    @SerializedName("default_admin")
    var defaultAdmin: String? = null
)
