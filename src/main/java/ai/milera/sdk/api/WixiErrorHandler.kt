/*
 * Receives SDK errors as an error code, a category and a message text.
 */
package ai.milera.sdk.api

import ai.milera.sdk.wixicore.WixiCategory
import ai.milera.sdk.wixicore.WixiErrorCode

interface WixiErrorHandler {
    fun onError(code: WixiErrorCode, category: WixiCategory, message: String)
}
