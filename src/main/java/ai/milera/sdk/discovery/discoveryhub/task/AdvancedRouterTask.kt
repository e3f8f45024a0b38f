/*
 * Runs router discovery through AdvancedRouterDiscovery as a blocking task. call() starts it and
 * then waits up to 25 seconds on a one-count latch. Either the completion callback or cancel() can
 * release the latch early. The discovery is always cancelled on the way out, and the last log line
 * shows whether the latch was released or the wait ran out.
 */
package ai.milera.sdk.discovery.discoveryhub.task

import ai.milera.sdk.api.DiscoveryRequestClass
import ai.milera.sdk.api.WixiApiConsumer
import ai.milera.sdk.discovery.discoveryhub.AdvancedRouterDiscovery
import ai.milera.sdk.discovery.utils.SdkLogs
import android.content.Context
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class AdvancedRouterTask(apiConsumer: WixiApiConsumer, private val context: Context) : DiscoveryTask, AdvancedRouterDiscovery.PublishUpdate {

    private val technique = "Tech_7"

    private val countDownLatch = CountDownLatch(1)

    private val advancedRouterDiscovery = AdvancedRouterDiscovery(apiConsumer, this, context)

    /**
     * The completed flag is not checked, so any completion report, successful or not, just ends
     * the wait in call().
     */
    override fun onCompleteAdvancedRouterDiscovery(completed: Boolean) {
        if (countDownLatch.count > 0) {
            countDownLatch.countDown()
        }
    }

    override fun cancel() {
        advancedRouterDiscovery.cancelAdvancedDiscovery()
        // The latch starts at one, so this counts down at most once and lets a call() blocked in
        // await return before its timeout.
        while (countDownLatch.count > 0) {
            countDownLatch.countDown()
        }
    }

    override fun call(): Boolean {
        SdkLogs.s(technique, "ARTask started")

        var success = true
        try {
            advancedRouterDiscovery.initiateAdvancedDiscovery()
            countDownLatch.await(25, TimeUnit.SECONDS)
        } catch (e: InterruptedException) {
            SdkLogs.e(technique, "was interrupted", e)
        } catch (e: Exception) {
            SdkLogs.e(technique, "encountered exception", e)
            success = false
        } finally {
            advancedRouterDiscovery.cancelAdvancedDiscovery()
            if (countDownLatch.count == 0L) {
                SdkLogs.s(technique, "ARTask completed successfully")
            } else {
                SdkLogs.s(technique, "ARTask completed with unfinished job(s)")
            }
        }
        return success
    }

    override fun getDiscoveryClass(): List<DiscoveryRequestClass> = listOf(DiscoveryRequestClass.ROUTER)

    override fun toString(): String {
        return "$technique: count=${countDownLatch.count}"
    }


}
