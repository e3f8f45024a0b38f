/*
 * Notified when scheduled discovery work starts and when it ends.
 */
package ai.milera.sdk.discovery.discoveryhub

interface DiscoverySchedulerCallback {
    fun onDiscoveryStarted()
    fun onDiscoveryEnded()
}
