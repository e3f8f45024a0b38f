/*
 * Delivers advanced-discovery results as a list on success, or a single response on error.
 */
package ai.milera.sdk.gi.model.response.advanced_discovery

interface WixiADResponseCallback {
    fun onSuccess(wixiResponses: List<WixiADResponse>)
    fun onError(wixiResponse: WixiADResponse)
}
