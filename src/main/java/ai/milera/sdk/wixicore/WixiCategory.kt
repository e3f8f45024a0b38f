/*
 * The SDK area that an error or a log message belongs to.
 */
package ai.milera.sdk.wixicore

enum class WixiCategory {
    Generic, Enroll, Discovery, HealthCheck
}
