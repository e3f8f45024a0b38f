/*
 * Delivers a non-null config response on success and on error alike.
 */
package ai.milera.sdk.gi.model.response.config

interface WixiConfigResponseCallback {
    fun onSuccess(wixiConfigResponse: WixiConfigResponse)
    fun onError(wixiConfigResponse: WixiConfigResponse)
}
