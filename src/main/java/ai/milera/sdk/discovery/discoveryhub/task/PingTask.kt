/*
 * Runs a ping sweep as a discovery task and waits up to 25 seconds for it to report completion.
 * The PingSweep is built with the application context, a thread pool owned by this task, and this
 * object as its listener. Each device it reports through newPingDeviceAvailable is only counted.
 * onCompletePingSweep puts a flag into a one-slot queue that call polls. call starts the sweep
 * and, on every exit path, calls cancel, which stops the sweep and shuts the pool down.
 */
package ai.milera.sdk.discovery.discoveryhub.task

import ai.milera.sdk.api.DiscoveryRequestClass
import ai.milera.sdk.api.WixiApiConsumer
import ai.milera.sdk.discovery.discoveryhub.PingSweep
import ai.milera.sdk.discovery.utils.SdkLogs
import ai.milera.sdk.provider.WixiProviders
import ai.milera.sdk.wixicore.WixiNetworkTransport

import android.content.Context

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 *  Task: Ping Sweep
 *  This is mainly done by the ping sweep
 */
class PingTask(
    context: Context,
    apiConsumer: WixiApiConsumer,
    networkTransport: WixiNetworkTransport
) : DiscoveryTask, PingSweep.PublishUpdate {

    private val resultList = LinkedBlockingQueue<Boolean>(1)
    /**
     * Raised once per reported device and shown only by toString; it is never reset.
     */
    private var deviceCount=0
    /**
     * Owned by this task: cancel calls shutdownNow on it, so it cannot serve a second run.
     */
    private val executorService = WixiProviders.provideThreadPool()
    private val pingSweep = PingSweep(
        context.applicationContext,
        apiConsumer,
        networkTransport,
        executorService,
        this
    )

    /**
     * The sweep is cancelled before its pool is shut down. An exception from shutdownNow is
     * swallowed, so cancel never throws from that step.
     */
    override fun cancel() {
        pingSweep.cancelPingSweep()
        try {
            executorService.shutdownNow()
        } catch (e: Exception) {
        }
    }

    override fun call(): Boolean {
        SdkLogs.s("Tech_1","started")

        try {
            pingSweep.sweepForDevices()

            /**
             * | possible outcomes from poll |
             * -------------------------------
             * 1. queue retrieves item before timeout - ping sweep complete - completed successfully
             * 2. queue times out while waiting for item - completed with unfinished job(s)
             * 3. interruption while waiting - encountered an InterruptedException
             * 4. encountered some other exception - encountered an Exception
             */
            val result = resultList.poll(25, TimeUnit.SECONDS)
            // On a timeout, cancel stops the sweep and its pool before true is returned.
            if (result == null) {
                SdkLogs.s("Tech_1","completed with unfinished job(s)")
                cancel()
                return true
            }
        } catch (interruptedException: InterruptedException) {
            SdkLogs.e("Tech_1","was interrupted", interruptedException)
            SdkLogs.s("Tech_1","completed with unfinished job(s)")
            cancel()
            return true
        } catch (e: Exception) {
            SdkLogs.e("Tech_1","encountered exception",e)
            SdkLogs.s("Tech_1","completed with unfinished job(s)")
            cancel()
            // Only this path returns false; the timeout and interrupt paths report true.
            return false
        } catch (e: Throwable) {
            SdkLogs.s("Tech_1","completed with unfinished job(s)")
            cancel()
            throw e
        }
        SdkLogs.s("Tech_1","completed successfully")
        // cancel also runs after success, so the pool's threads are shut down once the result is
        // in.
        cancel()
        return true
    }

    override fun newPingDeviceAvailable(deviceDetails: String) {
        deviceCount++
    }

    override fun onCompletePingSweep(completed: Boolean) {
        // offered stays false when the 30-second offer is interrupted as well as when it times
        // out, and in either case the finally block logs. Unlike the other tasks' callbacks, the
        // interrupt is caught here and not passed on.
        var offered = false
        try {
            offered = resultList.offer(completed, 30, TimeUnit.SECONDS)
        } catch (e: InterruptedException) {
            SdkLogs.e("Tech_1","offer was interrupted",e)
        } finally {
            if (!offered) {
                SdkLogs.e("Tech_1","offer timed out")
            }
        }
    }

    override fun getDiscoveryClass(): List<DiscoveryRequestClass> {
        return listOf(DiscoveryRequestClass.PING)
    }

    override fun toString(): String = "Tech_1 : ${resultList.size} count:${deviceCount}"
}
