/*
 * Describes one configured URL entry as Gson reads it from JSON: address, query parameters,
 * request headers, post data, forms and attribute lists, each under the snake_case key in its
 * annotation except sendCookie.
 */
package ai.milera.sdk.gi.model.config

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin adds a no-arg constructor; absent JSON keys then stay
 * null, while isSendCookie stays true.
 */
data class Url(
        @Expose
        @SerializedName("url")
        var url: String? = null,
        @Expose
        @SerializedName("query_params")
        var queryParams: String? = null,
        @Expose
        @SerializedName("http_req_hdrs")
        var httpReqHdrs: HttpReqHdrs? = null,
        @Expose
        @SerializedName("sendCookie")
        var isSendCookie: Boolean = true,
        @Expose
        @SerializedName("post_data")
        var postData: PostData? = null,
        @Expose
        @SerializedName("get_attrs")
        var getAttrs: List<GetAttrs>? = null,
        @Expose
        @SerializedName("get_error_attrs")
        var getErrorAttrs: List<GetAttrs>? = null,
        @Expose
        @SerializedName("update_attrs")
        var updateAttrs: List<UpdateAttrs>? = null,
        @Expose
        @SerializedName("form")
        var forms: List<Form>? = null)
