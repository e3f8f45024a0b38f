/*
 * Runs polls on a one-thread scheduled pool, from the first scheduled post until the post
 * completes, then runs one last poll and reports COMPLETED. startDiscoveryAndPoll must come first,
 * because it stores the callback and registers this object for post events. The finished flag is
 * shared by cancel and the completion handler, so a later tick starts no poll loop and no second
 * completion.
 */
package ai.milera.sdk.managementhub

import ai.milera.sdk.api.WixiApiConsumer
import ai.milera.sdk.discovery.discoveryhub.DiscoveryScheduler
import ai.milera.sdk.discovery.utils.SdkLogs
import ai.milera.sdk.provider.WixiProviders
import ai.milera.sdk.wixicore.WixiDiscovery
import ai.milera.sdk.wixicore.WixiNetworkTransport
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

private const val TAG = "InsightsScheduler"
/**
 * Used as both the first delay and the gap between polls. With a fixed delay, a slow poll pushes
 * the next one back instead of overlapping it.
 */
private const val POLL_SECONDS = 5L

/**
 * Opens the discovery session, starts the discovery tasks, and polls the device and tip insights
 * from the first batch sent until the uploads are done; then reports COMPLETED.
 */
class InsightsScheduler(private val networkTransport: WixiNetworkTransport, private val apiConsumer: WixiApiConsumer)
    : WixiApiConsumer.DiscoveryPostCallback {

    /**
     * A single thread, so the polls and the final completion run one after another and never side
     * by side.
     */
    private val pool = WixiProviders.provideScheduledThreadPool(1)
    private var pollFuture: ScheduledFuture<*>? = null
    private var callback: WixiDiscovery.DiscoveryCallback? = null
    private val finished = AtomicBoolean(false)

    fun startDiscoveryAndPoll(scheduler: DiscoveryScheduler, callback: WixiDiscovery.DiscoveryCallback) {
        this.callback = callback
        // The session is opened and this object registered before the scheduler starts, so post
        // events fired by its tasks reach this object.
        apiConsumer.initDiscoverySession()
        apiConsumer.setDiscoveryPostCallback(this)
        scheduler.start()
    }

    fun cancel() {
        finished.set(true)
        // shutdownNow interrupts a running poll and drops queued work. A pool that has been shut
        // down cannot be restarted, so this object does no more polling after cancel.
        pool.shutdownNow()
    }

    override fun onDiscoveryInit() {}

    override fun onDiscoveryPostScheduled() {
        if (!finished.get()) {
            // Skipped once finished is set, so a post scheduled after completion or cancel starts
            // no new loop.
            pollFuture = pool.scheduleWithFixedDelay({ poll() }, POLL_SECONDS, POLL_SECONDS, TimeUnit.SECONDS)
        }
    }

    // Fired on every upload tick once discovery and health have ended: only the first one counts.
    override fun onDiscoveryPostCompleted() {
        if (!finished.compareAndSet(false, true)) return
        // Passing false lets a poll already in progress finish; the final poll below then runs
        // after it on the same thread.
        pollFuture?.cancel(false)
        pool.execute {
            poll()
            callback?.onDiscoveryStatusChange(WixiDiscovery.WixiDiscoveryStatus.COMPLETED)
            apiConsumer.cancelDiscoverySession(true)
            pool.shutdown()
        }
    }

    /**
     * Empty lists send no callback, and the app gets copies of the lists. The exception is caught
     * and logged because a throwing task under scheduleWithFixedDelay would stop every later run.
     */
    private fun poll() {
        try {
            val result = DevicePollTask(apiConsumer).call()
            if (result.devices.isNotEmpty()) callback?.onDeviceDiscovery(ArrayList(result.devices))
            if (result.tips.isNotEmpty()) callback?.onTipFetchCompletion(ArrayList(result.tips))
        } catch (e: Exception) {
            SdkLogs.e(TAG, "encountered exception", e)
        }
    }
}
