/*
 * One log entry: its timestamp text, message, level, error code, category and Logcat tag.
 */
package ai.milera.sdk.wixicore

data class WixiLogMessage(
    val timestamp: String,
    val message: String,
    val level: WixiLogLevel,
    val errorCode: WixiErrorCode,
    val category: WixiCategory,
    val tag: String
)
