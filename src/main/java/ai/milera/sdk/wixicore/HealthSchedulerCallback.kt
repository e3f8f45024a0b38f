/*
 * Notified when the health checks start and when they end; StartHealthCheckTask calls
 * onHealthEnded even when the checks throw.
 */
package ai.milera.sdk.wixicore

interface HealthSchedulerCallback {
    fun onHealthStarted()
    fun onHealthEnded()
}
