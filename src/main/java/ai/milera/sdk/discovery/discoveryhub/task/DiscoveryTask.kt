/*
 * A cancellable unit of discovery work, run as a Callable that returns a Boolean, which names the
 * request classes it serves.
 */
package ai.milera.sdk.discovery.discoveryhub.task

import ai.milera.sdk.api.DiscoveryRequestClass

import java.util.concurrent.Callable

interface DiscoveryTask : Callable<Boolean> {
    override fun call(): Boolean
    fun cancel()
    fun getDiscoveryClass(): List<DiscoveryRequestClass>
}
