package ai.milera.sdk.gi.model.url

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** One advanced-discovery request: where, how and with which credentials to send it. */
data class Url(
        @Expose
        @SerializedName("url")
        var url: String? = null,
        @Expose
        @SerializedName("name")
        var name: String? = null,
        @Expose
        @SerializedName("method")
        var method: String? = null,
        @Expose
        @SerializedName("ports")
        var ports: List<Int> = emptyList(),
        @Expose
        @SerializedName("headers")
        var headers: Headers? = null,
        @Expose
        @SerializedName("http_basic_auth")
        var httpBasicAuth: Boolean? = null,
        @Expose
        @SerializedName("http_jnap_basic_auth")
        var httpJnapBasicAuth: Boolean? = null,
        @Expose
        @SerializedName("post_body")
        var postBody: String? = null
)
