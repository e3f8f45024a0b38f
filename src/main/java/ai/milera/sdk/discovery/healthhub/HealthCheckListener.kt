/*
 * Follows one health check through its start, its text updates and its completion.
 */
package ai.milera.sdk.discovery.healthhub

interface HealthCheckListener {
    fun onStart(operation: HealthCheck<*>)
    fun onUpdate(operation: HealthCheck<*>, message: String)
    fun onComplete(operation: HealthCheck<*>)
}
