/*
 * Runs reverse DNS resolution as a discovery task, blocking until ReverseDnsManager reports
 * through onDnsResolution or until 25 seconds pass. The manager is built with this object as its
 * listener, and its callback places the completion flag into a one-slot queue that call polls. A
 * timeout or an interrupt returns true, other exceptions return false, and other Throwables are
 * rethrown. Every unfinished outcome is logged through SdkLogs.e.
 */
package ai.milera.sdk.discovery.discoveryhub.task

import ai.milera.sdk.api.DiscoveryRequestClass
import ai.milera.sdk.api.WixiApiConsumer
import ai.milera.sdk.discovery.discoveryhub.ReverseDnsManager
import ai.milera.sdk.discovery.utils.SdkLogs
import ai.milera.sdk.wixicore.WixiNetworkTransport

import android.content.Context

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Runs reverse DNS resolution and waits for its completion result.
 */
class ReverseDnsTask(
        context: Context,
        apiConsumer: WixiApiConsumer,
        networkTransport: WixiNetworkTransport
) : DiscoveryTask, ReverseDnsManager.PublishUpdate {

    /**
     * Has one slot, filled once per run. call only checks that a value arrived, not whether
     * completed was true.
     */
    private val resultList = LinkedBlockingQueue<Boolean>(1)
    private val reverseDnsManager = ReverseDnsManager(context, apiConsumer, networkTransport, this)

    @Throws(InterruptedException::class)
    override fun cancel() {
        // Only forwards to the manager; resultList is left as it is.
        reverseDnsManager.cancel()
    }

    override fun call(): Boolean {
        SdkLogs.s("Tech_9","started")

        try {
            reverseDnsManager.resolve()

            /**
             * | possible outcomes from poll |
             * -------------------------------
             * 1. queue retrieves item before timeout - reverse dns resolution complete - completed successfully
             * 2. queue times out while waiting for item - completed with unfinished job(s)
             * 3. interruption while waiting - encountered an InterruptedException
             * 4. encountered some other exception - encountered an Exception
             */
            val result = resultList.poll(25, TimeUnit.SECONDS)
            // null is the poll timing out with no callback, yet the task still reports true.
            if (result == null) {
                SdkLogs.e("Tech_9","completed with unfinished job(s)")
                return true
            }
        } catch (interruptedException: InterruptedException) {
            SdkLogs.e("Tech_9","was interrupted", interruptedException)
            SdkLogs.e("Tech_9","completed with unfinished job(s)")
            return true
        } catch (e: Exception) {
            SdkLogs.e("Tech_9","encountered exception",e)
            SdkLogs.e("Tech_9","completed with unfinished job(s)")
            return false
        } catch (e: Throwable) {
            // Throwables that are not Exceptions are logged as unfinished and passed on to the
            // caller.
            SdkLogs.e("Tech_9","completed with unfinished job(s)")
            throw e
        }
        SdkLogs.s("Tech_9","completed successfully")
        return true
    }

    @Throws(InterruptedException::class)
    override fun onDnsResolution(completed: Boolean) {
        // If the slot is still full, the offer blocks up to 30 seconds and then drops the flag,
        // ignoring offer's return value. An interrupt during that wait propagates to the caller of
        // onDnsResolution.
        resultList.offer(completed, 30, TimeUnit.SECONDS)
    }

    override fun getDiscoveryClass(): List<DiscoveryRequestClass> {
        return listOf(DiscoveryRequestClass.REVERSEDNS)
    }

    override fun toString(): String = "Tech_9: size=${resultList.size}"
}
