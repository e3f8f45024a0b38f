/*
 * Receives a snap's outcome: the discovery and health-check statuses, plus an id and two file
 * names that may each be null.
 */
package ai.milera.sdk.wixicore

interface WixiSnapCompletionCallback {
    fun onCompleted(discoveryStatus: WixiDiscovery.WixiDiscoveryStatus,
                    healthStatus: WixiHealthCheck.WixiHealthCheckStatus,
                    snapId: String?,
                    xSnapFilename: String?,
                    xHealthFilename: String?)
}
