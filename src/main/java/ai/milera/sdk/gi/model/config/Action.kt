/*
 * Holds one configured action for Gson: each @SerializedName names a field's JSON key, and every
 * parameter has a default, so absent keys give null, an empty port list or zero.
 */
package ai.milera.sdk.gi.model.config

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class Action (
    @Expose
    @SerializedName("action")
    var action: String? = null,
    @Expose
    @SerializedName("type")
    var type: String? = null,
    @Expose
    @SerializedName("if_fail_execute_next")
    var ifFailExecuteNext: String? = null,
    @Expose
    var comments: String? = null,
    @Expose
    @SerializedName("urls")
    var urls: List<Url?>? = null,
    @Expose
    @SerializedName("http_method")
    var httpMethod: String? = null,
    @Expose
    @SerializedName("protocol")
    var protocol: String? = null,
    @Expose
    @SerializedName("request_format")
    var requestFormat: String? = null,
    @Expose
    @SerializedName("response_format")
    var responseFormat: String? = null,
    @Expose
    @SerializedName("soap")
    var soap: Boolean? = null,
    @Expose
    @SerializedName("ports")
    var ports: List<Int> = emptyList(),
    @Expose
    @SerializedName("failure")
    var failure: Failure? = null,
    @Expose
    @SerializedName("success")
    var success: Success? = null,
    @Expose
    @SerializedName("steps")
    var steps: List<Step?>? = null,
    @Expose
    @SerializedName("removeFirst")
    var removeFirst: Int = 0,
    @Expose
    @SerializedName("removeLast")
    var removeLast: Int = 0,
    var mapping: SoftwareVersionMapping? = null,
    @Expose
    @SerializedName("lose_connection")
    var loseConnection: Boolean? = null
) : Cloneable {
    /**
     * Returns Any, so callers cast back to Action; the class implements Cloneable, so Object.clone
     * does not throw here.
     */
    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        // Shallow copy: urls, ports, steps and the failure, success and mapping objects stay
        // shared with the original.
        return super.clone()
    }
}
