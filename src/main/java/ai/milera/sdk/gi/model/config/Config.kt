/*
 * Holds a configuration read by Gson from the JSON keys given in @SerializedName, carrying its
 * list of Action entries and SoftwareVersionMapping objects by string key.
 */
package ai.milera.sdk.gi.model.config

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class Config (
    @Expose
    @SerializedName("version")
    var version: String? = null,
    @Expose
    @SerializedName("family")
    var family: String? = null,
    @Expose
    @SerializedName("access_code")
    var accessCode: Boolean? = null,
    @Expose
    @SerializedName("default_admin")
    var defaultAdmin: String? = null,
    @Expose
    @SerializedName("default_password")
    var defaultPassword: String? = null,
    @Expose
    @SerializedName("needs_login_for_discovery")
    var needsLoginForDiscovery: Boolean? = null,
    @Expose
    @SerializedName("actions")
    var actions: List<Action> = emptyList(),

    var actionsMap: Map<String, Action> = HashMap(),
    @Expose
    @SerializedName("software_version_mapping")
    var softwareVersionMapping: Map<String, SoftwareVersionMapping> = emptyMap()
)
