/*
 * Runs BonjourDiscovery, backed by an Rx2DnssdBindable built from the given context, as a blocking
 * task. call() starts it and waits up to 25 seconds on a one-count latch. The onComplete callback
 * or cancel() can release that latch early. stop() always runs in finally, whether the wait ended
 * by completion, timeout or exception.
 */
package ai.milera.sdk.discovery.discoveryhub.task

import ai.milera.sdk.api.DiscoveryRequestClass
import ai.milera.sdk.api.WixiApiConsumer
import ai.milera.sdk.discovery.discoveryhub.BonjourDiscovery
import ai.milera.sdk.discovery.utils.SdkLogs
import android.content.Context
import com.github.druk.rx2dnssd.Rx2DnssdBindable
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class BonjourTask(context: Context, apiConsumer: WixiApiConsumer): DiscoveryTask, BonjourDiscovery.BonjourDiscoveryListener {

    private val technique = "Tech_3"

    private val countDownLatch = CountDownLatch(1)
    private val bonjourManager = BonjourDiscovery(Rx2DnssdBindable(context), apiConsumer, this)

    /**
     * The success flag is ignored; any completion simply ends the wait in call().
     */
    override fun onComplete(success: Boolean) {
        if (countDownLatch.count > 0) {
            countDownLatch.countDown()
        }
    }

    override fun cancel() {
        bonjourManager.stop()
        // With a count of one, this counts down at most once and unblocks a call() that is waiting
        // in await.
        while (countDownLatch.count > 0) {
            countDownLatch.countDown()
        }
    }

    override fun call(): Boolean {
        SdkLogs.s(technique, "started")

        var success = true
        try {
            bonjourManager.start()
            countDownLatch.await(25, TimeUnit.SECONDS)
        } catch (e: InterruptedException) {
            SdkLogs.e(technique, "was interrupted", e)
        } catch (e: Exception) {
            SdkLogs.e(technique, "encountered exception", e)
            // Only non-interrupt exceptions turn the result to false; an interrupt still returns
            // true.
            success = false
        } finally {
            bonjourManager.stop()

            if (countDownLatch.count == 0L) {
                SdkLogs.s(technique, "completed successfully")
            } else {
                SdkLogs.s(technique, "completed with unfinished job(s)")
            }
        }
        return success
    }

    override fun getDiscoveryClass(): List<DiscoveryRequestClass> = listOf(DiscoveryRequestClass.BONJOUR)

    override fun toString(): String {
        return "$technique: count=${countDownLatch.count}"
    }

}
