/*
 * Log severity; WixiLogger maps each value to the matching Logcat level.
 */
package ai.milera.sdk.wixicore

enum class WixiLogLevel {
    Debug, Info, Error
}
