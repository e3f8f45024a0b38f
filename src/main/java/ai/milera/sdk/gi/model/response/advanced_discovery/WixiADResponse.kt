/*
 * Holds one captured response for advanced discovery: body, headers, elapsed time, status code and
 * the URL and name it came from.
 */
package ai.milera.sdk.gi.model.response.advanced_discovery

import ai.milera.sdk.gi.model.response.config.WixiConfigResponse
import ai.milera.sdk.gi.model.url.Url

data class WixiADResponse(
    var responseText: String? = null,
    var headers: Map<String, String> =  HashMap(),
    var time: Long = 0,
    var url: Url? = null,
    var statusCode: Int = 0,
    var urlName: String? = null) {

    companion object {
        fun fromWixiConfigResponse(
            wixiConfigResponse: WixiConfigResponse
        ): WixiADResponse {
            // Copies only headers, body, status code and time; url and urlName stay null for the
            // caller to fill in.
            return WixiADResponse().apply {
                this.headers = wixiConfigResponse.headers
                this.responseText = wixiConfigResponse.responseText
                this.statusCode = wixiConfigResponse.statusCode
                this.time = wixiConfigResponse.time
            }
        }
    }
}
