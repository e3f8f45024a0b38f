/*
 * Carries an SDK error as a code, a category and a readable message.
 */
package ai.milera.sdk.api

import ai.milera.sdk.wixicore.WixiCategory
import ai.milera.sdk.wixicore.WixiErrorCode

data class WixiError(val code: WixiErrorCode, val category: WixiCategory, val message: String)
