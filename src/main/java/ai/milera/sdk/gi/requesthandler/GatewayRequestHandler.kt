package ai.milera.sdk.gi.requesthandler

import ai.milera.sdk.discovery.utils.SdkLogs
import ai.milera.sdk.gi.GatewayInteraction
import ai.milera.sdk.gi.model.response.config.WixiConfigResponse
import ai.milera.sdk.gi.utils.GILocalStorage
import okhttp3.CacheControl
import okhttp3.Callback
import okhttp3.Headers.Companion.toHeaders
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

private const val TAG = "GatewayRequestHandler"

/**
 * This class is for handling requests throughout the module.
 */
internal class GatewayRequestHandler
private constructor() {

    companion object {
        /**
         * Single shared handler; the private constructor keeps callers from making others.
         */
        val instance = GatewayRequestHandler()

        /**
         * Builds a WixiConfigResponse from an OkHttp response, reading and closing its body.
         * A null response is reported as a timeout.
         *
         * @param response response received from the gateway, or null
         * @return WixiConfigResponse
         */
        fun wixiConfigResponse(
            response: Response?
        ): WixiConfigResponse {
            if (response == null) {
                val wixiConfigResponse = WixiConfigResponse()
                wixiConfigResponse.KV = GILocalStorage.GIGlobalKeyValueCache
                wixiConfigResponse.responseText = "Timeout error!"
                SdkLogs.i(TAG, "Timeout error!")
                return wixiConfigResponse
            }
            // OkHttp bodies can be read only once, so the text is read here and handed on.
            val bodyString = response.body?.let { body ->
                body.string().also {
                    body.close()
                }
            }
            return wixiConfigResponse(response, bodyString)
        }

        fun wixiConfigResponse(
            response: Response?,
            bodyString: String?
        ): WixiConfigResponse {
            val wixiConfigResponse = WixiConfigResponse()
            if (response==null) {
                wixiConfigResponse.KV = GILocalStorage.GIGlobalKeyValueCache
                wixiConfigResponse.responseText = "Timeout error!"
            } else {
                wixiConfigResponse.statusCode = response.code
                // Falls back to reading the body, then to the status message, so responseText is
                // set whenever a response exists.
                wixiConfigResponse.responseText = bodyString ?: response.body?.let { body->
                    body.string().also {
                        body.close()
                    }
                } ?: response.message
                // Headers are copied here so callers need not hold the OkHttp response.
                wixiConfigResponse.headers = headerMap(response)
                wixiConfigResponse.time = response.receivedResponseAtMillis
            }
            return wixiConfigResponse
        }

        fun headerMap(response: Response): Map<String, String> {
            val headers = response.headers
            // Returns an empty map without allocating when there are no headers.
            if (headers.size == 0)
                return mapOf()
            val map = HashMap<String, String>()
            for (key in headers.names()) {
                // Only the last value of a repeated header name is kept.
                headers[key]?.also {
                    map.put(key, it)
                }
            }
            return map
        }
    }

    /**
     * Builds an HTTP request from the given parameters and enqueues it on the local network client.
     *
     * @param requestType type of request
     * @param url string url for the connection
     * @param headers Dictionary object containing key and value pairs of the request headers
     * @param requestBody request body
     * @param callback callback
     */
    fun request(
        requestType: HttpRequestType,
        url: String,
        headers: Map<String, String>,
        requestBody: String?,
        callback: Callback
    ) {
        SdkLogs.i(TAG, "request for: $url")
        val builder = Request.Builder()
        when (requestType) {
            HttpRequestType.GET -> builder.get()
            HttpRequestType.DELETE -> builder.delete()
            else -> {
                // A malformed Content-Type header is treated as no media type rather than failing
                // the request.
                val mediaType = try {
                    headers["Content-Type"]?.toMediaType()
                } catch (e: Exception) {
                    null
                }
                // POST and PUT always send a body; a null body becomes zero bytes, since OkHttp
                // requires one for these methods.
                val requestBodyBytes = requestBody?.toRequestBody(mediaType)
                    ?: ByteArray(0).toRequestBody(mediaType)
                when (requestType) {
                    HttpRequestType.POST -> builder.post(requestBodyBytes)
                    else -> builder.put(requestBodyBytes)
                }
            }
        }
        builder.url(url)
        // Gateway state changes, so cached responses are never used.
        builder.cacheControl(CacheControl.FORCE_NETWORK)

        // Replaces all headers on the builder; Content-Type is sent as given in the map.
        builder.headers(headers.toHeaders())
        val call =
            GatewayInteraction.wixiNetworkTransport
                ?.okHttpClient?.newCall(builder.build())
        // With no network transport or client the request is dropped and the callback is never
        // invoked.
        call?.enqueue(callback) ?: SdkLogs.s(
            TAG, "Ignoring gateway request -- no valid local network"
        )
    }

}
