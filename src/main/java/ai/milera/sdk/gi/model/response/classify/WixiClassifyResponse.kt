/*
 * Mutable classification result whose fields all have defaults, so a no-argument constructor
 * works.
 */
package ai.milera.sdk.gi.model.response.classify

data class WixiClassifyResponse(
    var node_slug: String? = null,
    var make: String? = null,
    var model: String? = null,
    var isSupported: Boolean = false,
    var configJson: String? = null
)
