/*
 * Marks a discovery request type with the request class it belongs to.
 */
package ai.milera.sdk.api

interface DiscoveryRequestType {
    fun requestClass(): DiscoveryRequestClass
}
