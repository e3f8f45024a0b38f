/*
 * The direction a speed test measures: download or upload.
 */
package ai.milera.sdk.wixicore

enum class SpeedTestType {
    DOWNLOAD_SPEED, UPLOAD_SPEED
}
