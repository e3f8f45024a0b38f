/*
 * Runs LLMNR and NetBIOS discovery together as one discovery task and blocks the caller until both
 * report back or a 25-second wait ends. call builds a LlmnrAndNetBiosDiscovery with this object as
 * its listener and with the task's single-thread executor, starts it, then waits on a latch of
 * two. Each completion callback takes one count off that latch. The executor is shut down both in
 * call's finally block and in cancel, so an instance serves a single run. call returns false only
 * when starting or waiting throws an exception other than an interrupt.
 */
package ai.milera.sdk.discovery.discoveryhub.task

import ai.milera.sdk.api.DiscoveryRequestClass
import ai.milera.sdk.api.WixiApiConsumer
import ai.milera.sdk.discovery.discoveryhub.LlmnrAndNetBiosDiscovery
import ai.milera.sdk.discovery.utils.SdkLogs
import ai.milera.sdk.provider.WixiProviders
import ai.milera.sdk.wixicore.WixiNetworkTransport

import android.content.Context

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Runs LLMNR and NetBIOS discovery and waits until both report completion.
 */
class LlmnrAndNetBiosTask(
    private val context: Context,
    private val apiConsumer: WixiApiConsumer,
    private val networkTransport: WixiNetworkTransport
) : DiscoveryTask, LlmnrAndNetBiosDiscovery.PublishUpdate {

    private val executorService = WixiProviders.provideSingleThreadPool()
    /**
     * Starts at two, one count per protocol, and cannot be reset. A count of zero is how call
     * tells that every job finished.
     */
    private val countDownLatch = CountDownLatch(2)

    override fun cancel() {
        try {
            executorService.shutdownNow()
        } catch (e: Exception) {
        }
        // Draining the latch to zero releases a call blocked in await at once, instead of after
        // the timeout.
        while (countDownLatch.count > 0) {
            countDownLatch.countDown()
        }
    }

    override fun call(): Boolean {
        SdkLogs.s("Tech_5","started")
        SdkLogs.s("Tech_4","started")

        try {
            // The task's own executor is handed in, so the shutdownNow calls in cancel and in
            // finally reach the discovery's work too.
            val llmnrAndNetBiosDiscovery = LlmnrAndNetBiosDiscovery(
                context,
                apiConsumer,
                networkTransport,
                this,
                executorService
            )

            llmnrAndNetBiosDiscovery.discoverLlmnrAndNetBios()

            /**
             * | possible outcomes from await |
             * --------------------------------
             * 1. all jobs complete naturally - completed successfully
             * 2. timeout occurs while waiting for jobs to complete - completed with unfinished job(s)
             * 3. interruption while waiting - encountered an InterruptedException
             * 4. encountered some other exception - encountered an Exception
             */
            countDownLatch.await(25, TimeUnit.SECONDS)
        } catch (e: InterruptedException) {
            SdkLogs.e("Tech_5","was interrupted",e)
            SdkLogs.e("Tech_4","was interrupted",e)
        } catch (e: Exception) {
            SdkLogs.e("Tech_5","encountered exception", e)
            SdkLogs.e("Tech_4","encountered exception", e)
            return false
        } finally {
            try {
                executorService.shutdownNow()
            } catch (e: Exception) {
            }

            // The remaining latch count decides which outcome is logged, not await's boolean
            // result. Zero means both callbacks ran or cancel drained the latch; anything above
            // zero means the 25-second wait ran out or was interrupted.
            if (countDownLatch.count == 0.toLong()) {
                SdkLogs.s("Tech_5","completed successfully")
                SdkLogs.s("Tech_4","completed successfully")
            } else {
                SdkLogs.s("Tech_5","completed with unfinished job(s)")
                SdkLogs.s("Tech_4","completed with unfinished job(s)")
            }
        }
        // Timeouts and interrupts both reach this line, so they still report true.
        return true
    }

    override fun onCompleteNetBiosDiscovery(completed: Boolean) {
        // Each callback takes one count whatever the completed flag says, so a failed NetBIOS run
        // still counts as finished.
        if (countDownLatch.count > 0) {
            countDownLatch.countDown()
        }
    }

    override fun onCompleteLlmnrDiscovery(completed: Boolean) {
        // The same single count for LLMNR; together the two callbacks take the latch from 2 to 0.
        if (countDownLatch.count > 0) {
            countDownLatch.countDown()
        }
    }

    override fun getDiscoveryClass(): List<DiscoveryRequestClass> {
        return listOf(DiscoveryRequestClass.LLMNRINFO, DiscoveryRequestClass.NETBIOSINFO)
    }

    override fun toString(): String = "Tech_5: count=${countDownLatch.count}"
}
