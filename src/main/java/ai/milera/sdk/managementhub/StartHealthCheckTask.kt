/*
 * Runs the health checks on the given executor, waits at most 120 s for them, then polls the cloud
 * for the health insight. It reports COMPLETED when an insight arrives and FAILURE when none does.
 * The whole run is itself submitted to the executor, so executeOnExecutor returns at once.
 * onHealthStarted and onHealthEnded bracket the checks even when they throw or time out. The
 * canceled flag is set from another thread by cancelTasks and is checked after the checks, inside
 * the poll loop and after it, so a canceled run sends no final onFetch.
 */
package ai.milera.sdk.managementhub

import ai.milera.sdk.api.Health
import ai.milera.sdk.api.WixiApiConsumer
import ai.milera.sdk.discovery.healthhub.HealthCheck
import ai.milera.sdk.discovery.healthhub.HealthCheckListener
import ai.milera.sdk.discovery.healthhub.NetworkSpeedCheckListener
import ai.milera.sdk.discovery.utils.SdkLogs
import ai.milera.sdk.wixicore.HealthSchedulerCallback
import ai.milera.sdk.wixicore.WixiHealthCheck
import ai.milera.sdk.wixicore.WixiHealthItem
import ai.milera.sdk.wixicore.WixiNetworkTransport
import android.content.Context
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit

private const val TAG = "StartHealthCheckTask"
private const val CHECKS_TIMEOUT_SECONDS = 120L
/**
 * Together with POLL_MILLIS this gives at most 5 polls 2 s apart, so about 10 s pass before the
 * result falls back to FAILURE.
 */
private const val POLLS = 5
private const val POLL_MILLIS = 2000L

/**
 * Runs the health checks (HealthCheckTask) inside one health upload session, then fetches the
 * health insight and tips and reports them.
 */
class StartHealthCheckTask(
    private val apiConsumer: WixiApiConsumer,
    private val networkTransport: WixiNetworkTransport,
    private val schedulerCallback: HealthSchedulerCallback,
    private val venueIdCallback: WixiHealthCheck.WixiVenueIdCallback,
    private val healthCallback: WixiHealthCheck.HealthCallback,
    private val networkSpeedCheckListener: NetworkSpeedCheckListener?,
    private val healthId: String
) : HealthCheckListener {

    private var healthCheckTask: HealthCheckTask? = null
    /**
     * Volatile because cancelTasks writes it from another thread while run reads it.
     */
    @Volatile private var canceled = false

    fun executeOnExecutor(executorService: ExecutorService, context: Context) {
        executorService.execute { run(executorService, context) }
    }

    fun cancelTasks() {
        canceled = true
        // healthCheckTask is still null when a cancel arrives before run has created the task; in
        // that case only the flag stops the later steps.
        healthCheckTask?.cancelTask()
    }

    private fun run(executorService: ExecutorService, context: Context) {
        schedulerCallback.onHealthStarted()
        // RUNNING is sent from the executor thread before the checks start, not through a handler.
        healthCallback.onFetch(WixiHealthCheck.WixiHealthCheckStatus.RUNNING)
        try {
            val task = HealthCheckTask(apiConsumer, networkTransport, this, venueIdCallback,
                networkSpeedCheckListener, context, healthId)
            healthCheckTask = task
            // The wait blocks this executor thread. A timeout or a failure of the checks is only
            // logged, and the code goes on to poll for the insight; the checks are not canceled
            // here.
            task.executeOnExecutor(executorService, context).get(CHECKS_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        } catch (e: Exception) {
            SdkLogs.e(TAG, "encountered exception", e)
        } finally {
            schedulerCallback.onHealthEnded()
        }
        // A cancel during the checks skips the polling and the final report.
        if (canceled) return
        // the last records go out on the next upload tick, and the cloud scores them: poll until the insight is there
        var health: List<Health>? = null
        for (i in 0 until POLLS) {
            // The sleep comes before every fetch, so even the first fetch waits 2 s.
            Thread.sleep(POLL_MILLIS)
            health = apiConsumer.getHealth()
            // The loop stops at the first non-empty list. After five empty or null answers, health
            // holds the last answer.
            if (!health.isNullOrEmpty() || canceled) break
        }
        if (canceled) return
        // Only the first insight is used. It is null when none arrived, which selects FAILURE
        // below.
        val item = health?.firstOrNull()?.let { WixiHealthItem(it) }
        // Tips are fetched whatever the health outcome, and they are null when getTips returns
        // null. They take the consumer's current health id, not the healthId field.
        val tips = apiConsumer.getTips()?.let { ArrayList(WixiItemManager.prepareWixiTips(it, apiConsumer.getHealthId())) }
        healthCallback.onFetch(if (item != null) WixiHealthCheck.WixiHealthCheckStatus.COMPLETED
            else WixiHealthCheck.WixiHealthCheckStatus.FAILURE, item, tips)
    }

    /**
     * The listener methods do nothing, so progress of single checks is not passed on to the app.
     */
    override fun onStart(operation: HealthCheck<*>) {}

    override fun onUpdate(operation: HealthCheck<*>, message: String) {}

    override fun onComplete(operation: HealthCheck<*>) {}
}
