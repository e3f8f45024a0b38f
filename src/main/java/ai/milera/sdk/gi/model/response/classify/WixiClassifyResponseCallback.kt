/*
 * Delivers a classify response on success; on error the response may be null.
 */
package ai.milera.sdk.gi.model.response.classify

interface WixiClassifyResponseCallback {
    fun onSuccess(wixiConfigResponse: WixiClassifyResponse)
    fun onError(wixiConfigResponse: WixiClassifyResponse?)
}
