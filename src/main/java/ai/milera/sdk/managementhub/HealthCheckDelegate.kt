/*
 * Runs one health check as a blocking ManagementDelegate job and collects its status, health item,
 * tips and venue id into one HealthCheckResult. call() returns early when the transport reports no
 * Wi-Fi or no internet. Otherwise it starts a StartHealthCheckTask on the executor and blocks on a
 * one-slot queue. The task reports through onFetch and onFetchVenueId, which update the shared
 * result and forward to the optional external callbacks. onFetch also pushes each status into the
 * queue, and call() keeps waiting while those statuses are RUNNING.
 */
package ai.milera.sdk.managementhub

import ai.milera.sdk.api.WixiApiConsumer
import ai.milera.sdk.discovery.healthhub.NetworkSpeedCheckListener
import ai.milera.sdk.discovery.utils.SdkLogs
import ai.milera.sdk.wixicore.HealthSchedulerCallback
import ai.milera.sdk.wixicore.WixiHealthCheck
import ai.milera.sdk.wixicore.WixiHealthItem
import ai.milera.sdk.wixicore.WixiNetworkTransport
import ai.milera.sdk.wixicore.WixiTip
import ai.milera.sdk.wixicore.WixiVenueId
import android.content.Context
import android.os.Handler
import java.util.concurrent.ExecutorService
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

private const val TAG: String = "HCDelegate"

class HealthCheckDelegate constructor(
    apiConsumer: WixiApiConsumer,
    private val networkTransport: WixiNetworkTransport,
    handler: Handler,
    private val context: Context,
    private val executorService: ExecutorService,
    private val healthCheckCallback: WixiHealthCheck.HealthCallback?,
    private val venueIdCallback: WixiHealthCheck.WixiVenueIdCallback?,
    private val networkSpeedCheckListener: NetworkSpeedCheckListener?,
    private val healthId: String
) : ManagementDelegate<HealthCheckResult>(apiConsumer, handler),
    WixiHealthCheck.WixiVenueIdCallback, WixiHealthCheck.HealthCallback {

    private var healthCheckTask: StartHealthCheckTask? = null
    /**
     * Capacity 1: each status offer waits up to 30 s for call() to take the previous one, so
     * statuses reach the loop in the order they were offered.
     */
    private val blockingQueue = LinkedBlockingQueue<WixiHealthCheck.WixiHealthCheckStatus>(1)
    /**
     * This single instance is filled in place and returned by call() and result, so callbacks
     * arriving after call() returns still change it.
     */
    private val healthCheckResult: HealthCheckResult = HealthCheckResult()

    override val result: HealthCheckResult
        get() = healthCheckResult

    override fun cancel() {
        cancelHealthCheck()
    }

    override fun call(): HealthCheckResult {
        when {
            // These early exits still go through onFetch, so the external callback hears the
            // status and the status is offered to the queue even though no task starts.
            networkTransport.hasNoTransport() -> {
                onFetch(WixiHealthCheck.WixiHealthCheckStatus.NO_WIFI)
                healthCheckResult.healthCheckStatus = WixiHealthCheck.WixiHealthCheckStatus.NO_WIFI
                return healthCheckResult
            }
            networkTransport.isInternetUnreachable() -> {
                onFetch(WixiHealthCheck.WixiHealthCheckStatus.NO_INTERNET)
                healthCheckResult.healthCheckStatus = WixiHealthCheck.WixiHealthCheckStatus.NO_INTERNET
                return healthCheckResult
            }
            else -> {
                if (healthCheckTask != null) {
                    SdkLogs.s(TAG, "Canceling previous Health Check")
                    cancelHealthCheck()
                }
                // apiConsumer must also implement HealthSchedulerCallback, otherwise this cast
                // throws ClassCastException out of call().
                healthCheckTask = StartHealthCheckTask(
                    apiConsumer,
                    networkTransport,
                    apiConsumer as HealthSchedulerCallback,
                    this,
                    this,
                    networkSpeedCheckListener,
                    healthId
                )
                healthCheckTask!!.executeOnExecutor(executorService, context)
                try {
                    // Wait up to 60 seconds for each status update; stop once a non-running
                    // status arrives or the wait times out
                    while (blockingQueue.poll(60, TimeUnit.SECONDS) == WixiHealthCheck.WixiHealthCheckStatus.RUNNING) {
                        SdkLogs.i(TAG, "health result: $healthCheckResult")
                    }
                } catch (e: InterruptedException) {
                    // An interrupt ends the wait without cancelling the task, while any other
                    // exception also cancels it.
                    SdkLogs.e(TAG, "was interrupted", e)
                } catch (e: Exception) {
                    SdkLogs.e(TAG, "encountered exception", e)
                    cancelHealthCheck()
                }
            }
        }

        return healthCheckResult
    }

    override fun onFetch(healthCheckStatus: WixiHealthCheck.WixiHealthCheckStatus, healthItem: WixiHealthItem?, tipsList: ArrayList<WixiTip>?) {
        healthCheckResult.healthCheckStatus = healthCheckStatus
        healthCheckResult.healthItem = healthItem
        // The stored tips drop null entries; the external callback gets the original list.
        healthCheckResult.tipsList = tipsList?.filterNotNull()
        notifyCallback(Runnable {
            healthCheckCallback?.onFetch(healthCheckStatus, healthItem, tipsList)
        })
        // The offer runs on the executor so the reporting thread does not block while the one slot
        // still holds a status call() has not taken.
        executorService.execute {
            var offered: Boolean? = null
            try {
                offered = blockingQueue.offer(healthCheckStatus, 30, TimeUnit.SECONDS)
            } catch (e: InterruptedException) {
                SdkLogs.e(TAG, "was interrupted", e)
            } catch (e: Exception) {
                SdkLogs.e(TAG, "encountered exception", e)
            } finally {
                // offered stays null when the offer throws, so that case is logged as a timeout too.
                if (offered != true) {
                    SdkLogs.e(TAG, "offer timed out")
                }
            }
        }
    }

    override fun onFetchVenueId(wixiVenueId: WixiVenueId) {
        // The venue id is not queued, so it never ends or extends the wait in call().
        healthCheckResult.venueId = wixiVenueId
        notifyCallback(Runnable {
            venueIdCallback?.onFetchVenueId(wixiVenueId)
        })
    }

    private fun cancelHealthCheck() {
        SdkLogs.i(TAG, "cancelHealthCheck called")
        // Does nothing if no task was ever started; the field is not cleared, so a later cancel
        // cancels the same task and health session again.
        if (healthCheckTask != null) {
            SdkLogs.i(TAG, "healthCheckTask.cancel() called")
            healthCheckTask!!.cancelTasks()
            apiConsumer.cancelHealthSession()
        }
    }
}
