/*
 * Runs local client discovery as a discovery task and turns its asynchronous completion callback
 * into a blocking wait. The LocalClientDiscovery is built with this object as its listener. call
 * starts it and then polls a one-slot queue for up to 25 seconds. onCompleteLocalClientDiscovery
 * puts the completion flag into that slot. A timeout or an interrupt still returns true, other
 * exceptions return false, and any other Throwable is rethrown.
 */
package ai.milera.sdk.discovery.discoveryhub.task

import ai.milera.sdk.api.DiscoveryRequestClass
import ai.milera.sdk.api.WixiApiConsumer
import ai.milera.sdk.discovery.discoveryhub.LocalClientDiscovery
import ai.milera.sdk.discovery.utils.SdkLogs
import ai.milera.sdk.wixicore.WixiNetworkTransport

import android.content.Context

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Runs local client discovery and waits for its completion result.
 */
class LocalClientTask(
    private val context: Context,
    apiConsumer: WixiApiConsumer,
    networkTransport: WixiNetworkTransport
) : DiscoveryTask, LocalClientDiscovery.PublishUpdate {

    /**
     * Capacity of one holds a single completion flag handed from the callback to call. Only its
     * arrival is checked; the flag's value is never read.
     */
    private val resultList = LinkedBlockingQueue<Boolean>(1)
    private val localClientDiscovery = LocalClientDiscovery(apiConsumer, networkTransport, this)

    /**
     * Only forwards to the discovery object; nothing here touches resultList.
     */
    override fun cancel() {
        localClientDiscovery.cancelLocalClient()
    }

    override fun call(): Boolean {
        SdkLogs.s("Tech_6","started")

        try {
            localClientDiscovery.performLocalClientDiscovery(context)

            /**
             * | possible outcomes from poll |
             * -------------------------------
             * 1. queue retrieves item before timeout - local client discovery complete - completed successfully
             * 2. queue times out while waiting for item - completed with unfinished job(s)
             * 3. interruption while waiting - encountered an InterruptedException
             * 4. encountered some other exception - encountered an Exception
             */
            val result = resultList.poll(25, TimeUnit.SECONDS)
            // A null result means the 25-second poll ran out before the callback arrived.
            if (result == null) {
                SdkLogs.s("Tech_6","completed with unfinished job(s)")
                return true
            }
        } catch (interruptedException: InterruptedException) {
            SdkLogs.e("Tech_6","was interrupted", interruptedException)
            SdkLogs.s("Tech_6","completed with unfinished job(s)")
            return true
        } catch (e: Exception) {
            SdkLogs.e("Tech_6","encountered exception", e)
            SdkLogs.s("Tech_6","completed with unfinished job(s)")
            return false
        } catch (e: Throwable) {
            SdkLogs.s("Tech_6","completed with unfinished job(s)")
            throw e
        }
        SdkLogs.s("Tech_6","completed successfully")
        return true
    }

    @Throws(InterruptedException::class)
    override fun onCompleteLocalClientDiscovery(completed: Boolean) {
        // If the slot is already full, the offer waits up to 30 seconds for space and then drops
        // the flag, ignoring offer's result. An interrupt during that wait propagates to the
        // caller.
        resultList.offer(completed, 30, TimeUnit.SECONDS)
    }

    override fun getDiscoveryClass(): List<DiscoveryRequestClass> {
        return listOf(DiscoveryRequestClass.LOCALCLIENT)
    }

    override fun toString(): String = "Tech_6: size=${resultList.size}"
}
