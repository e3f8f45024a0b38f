/*
 * Runs an upload-and-download speed test on a single-thread pool and posts each reported result as
 * a batch request. check blocks its caller for at most MAX_EXECUTION_TIME seconds, while results
 * arrive through the publishSpeed callback on the pool thread. cancelTask can stop the pool from
 * another thread.
 */
package ai.milera.sdk.discovery.healthhub

import ai.milera.sdk.api.BatchDiscoveryRequest
import ai.milera.sdk.api.DiscoveryRequestClass
import ai.milera.sdk.api.WixiApiConsumer
import ai.milera.sdk.discovery.utils.SdkLogs
import ai.milera.sdk.provider.WixiProviders
import ai.milera.sdk.wixicore.WixiNetworkTransport

import android.content.Context

import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit

import net.measurementlab.ndt7.android.NDTTest

class NetworkSpeedCheck(
    context: Context,
    private val apiConsumer: WixiApiConsumer,
    networkTransport: WixiNetworkTransport,
    healthCheckListener: HealthCheckListener,
    private val networkSpeedCheckListener: NetworkSpeedCheckListener?
) : HealthCheck<BatchDiscoveryRequest>(
    context, networkTransport, healthCheckListener
) {
    /**
     * Each call to check assigns a new pool here; it is null before the first check and after
     * cancelTask.
     */
    private var executorService: ExecutorService? = null

    /**
     * shutdownNow interrupts the running test and returns the tasks that never started, whose
     * count is logged; clearing the field makes repeat calls do nothing.
     */
    fun cancelTask() {
        executorService?.let {
            val taskList = it.shutdownNow()
            SdkLogs.i(
                "Health_Tech_5",
                "cancelled with remaining tasks:${taskList.size}"
            )
            executorService = null
        }
    }

    @Throws(InterruptedException::class)
    override fun check() {
        executorService = WixiProviders.provideSingleThreadPool()
        SdkLogs.s("Health_Tech_5", "started")
        // The callable gets the same pool, and each speed item becomes a separate NETWORKSPEED
        // batch sent through postData.
        val networkTestCallable = NetworkTestCallable(
            publishSpeed = { item ->
                val request = BatchDiscoveryRequest(
                    healthTech5List = listOf(item),
                    requestClass = DiscoveryRequestClass.NETWORKSPEED
                )
                postData(request)
            },
            networkSpeedCheckListener = this.networkSpeedCheckListener,
            executorService = executorService!!
        )
        executorService?.submit(Runnable {
            networkTestCallable.startTest(NDTTest.TestType.DOWNLOAD_AND_UPLOAD)
        })
        // Waits up to MAX_EXECUTION_TIME seconds for the executor to terminate.
        executorService?.awaitTermination(MAX_EXECUTION_TIME, TimeUnit.SECONDS)
    }

    /**
     * Posts the request exactly as received, with no extra wrapping.
     */
    override fun postData(data: BatchDiscoveryRequest) {
        apiConsumer.batch(data)
        publishUpdate("Posted NetworkSpeed")
    }

    override val description: String
        get() = "Health_Tech_5"

    companion object {
        private const val MAX_EXECUTION_TIME = 90L
    }
}
