/*
 * Sends SDK traffic to the remote API: enrollment, batched discovery and health posts, and pulls
 * of devices, health, tips and geo data. Batch requests are queued on a worker pool into
 * batchQueue. Once a discovery or health run starts, a one-second timer hands
 * postAvailableRequests to the pool; each pass drains the queue, merges it per class and posts the
 * result. When both runs have ended, a pass stops the timer and flushes late arrivals. Every
 * failed call goes through reportError, which maps the status to a WixiErrorCode, notifies
 * errorHandler, and drops the session on 401.
 */
package ai.milera.sdk.api

import ai.milera.sdk.discovery.discoveryhub.DiscoverySchedulerCallback
import ai.milera.sdk.discovery.utils.SdkLogs
import ai.milera.sdk.provider.WixiProviders
import ai.milera.sdk.wixicore.HealthSchedulerCallback
import ai.milera.sdk.wixicore.WixiCategory
import ai.milera.sdk.wixicore.WixiErrorCode
import ai.milera.sdk.wixicore.WixiNetworkTransport
import android.content.Context
import com.google.gson.Gson
import java.util.LinkedList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import retrofit2.Call
import retrofit2.Response

class WixiApiConsumer internal constructor(
    private val api: WixiApi,
    val networkTransport: WixiNetworkTransport,
    private val sessionManager: WixiSessionManager,
    private val errorHandler: WixiErrorHandler,
    private val context: Context
) : DiscoverySchedulerCallback, HealthSchedulerCallback {

    /**
     * Both stay null until set; every use goes through a safe call, so an unset callback is
     * skipped.
     */
    private var discoveryPostCallback: DiscoveryPostCallback? = null
    private var discoveryInspectCallback: DiscoveryInspectCallback? = null

    /**
     * Handle of the repeating timer task; scheduleStream replaces it and the end-of-run pass
     * clears it, both while holding this object's lock.
     */
    private var streamFuture: ScheduledFuture<*>? = null
    private val batchRequestPool: ExecutorService = WixiProviders.provideThreadPool()
    private val scheduleRequestPool: ScheduledExecutorService = WixiProviders.provideScheduledThreadPool(2)
    /**
     * Reset by onDiscoveryStarted, so onDiscoveryPostScheduled fires at most once per discovery
     * run.
     */
    private val firstDiscoveryPosted: AtomicBoolean = AtomicBoolean(false)
    /**
     * Both flags start true, so no run counts as active until a scheduler callback clears its
     * flag.
     */
    private val discoveryEnded: AtomicBoolean = AtomicBoolean(true)
    private val healthEnded: AtomicBoolean = AtomicBoolean(true)
    /**
     * Count of one lets the end-of-run flush happen once; the flush counts it down and then swaps
     * in a fresh latch for the next run.
     */
    private var endBatchLatch: CountDownLatch = CountDownLatch(1)
    private val batchQueue = LinkedBlockingQueue<BatchDiscoveryRequest>()

    val clientId: String?
        get() = sessionManager.clientId

    fun getGoId(): String? {
        return sessionManager.goId
    }

    fun getDiscoverId(): String? {
        return sessionManager.discoverId
    }

    fun getHealthId(): String? {
        return sessionManager.healthId
    }

    /**
     * Returns null without a network call when there is no transport or no internet. Reuses the
     * stored client id and token when authed; otherwise it clears the session and enrolls
     * synchronously, blocking the caller.
     */
    fun enroll(): Enrollment? {
        var result: Enrollment? = null
        var response: Response<Enrollment>

        if (networkTransport.hasNoTransport() || networkTransport.isInternetUnreachable()) {
            return null
        }

        if ((sessionManager.isAuthed() && sessionManager.clientId != null && sessionManager.authToken != null)) {
            return Enrollment(sessionManager.clientId!!, sessionManager.authToken!!)
        } else sessionManager.destroySession()

        try {
            response = api.enroll(sessionManager.partnerInfo).execute()

            result = response.body()
            if (result != null) {
                sessionManager.saveSession(result)

            }

            // Reported with the Enroll category so that a 401 maps to EnrollRequestFailure.
            if (!response.isSuccessful) {
                SdkLogs.e(TAG, "enrollment error, code:${response.code()} error:${response.errorBody()}")
                reportError(response, WixiCategory.Enroll)
            }

        } catch (e: Exception) {
            // Network or parsing exceptions return null and do not reach errorHandler.
            SdkLogs.e(TAG, "encountered exception", e)
            return null
        }

        return result
    }

    fun initDiscoverySession() {
        sessionManager.initDiscoverySession()
    }

    fun cancelDiscoverySession(discoveryCompletedSuccessfully: Boolean) {
        sessionManager.cancelDiscoverySession(discoveryCompletedSuccessfully)
    }

    fun initHealthSession() {
        sessionManager.initHealthSession()
    }

    fun cancelHealthSession () {
        sessionManager.cancelHealthSession()
    }

    fun batch(batchRequest: BatchDiscoveryRequest) {
        collect(batchRequest)
    }

    /**
     * The blocking put runs on the pool so the caller returns at once.
     */
    private fun collect(batchRequest: BatchDiscoveryRequest) {
        batchRequestPool.submit(Runnable {
            try {
                batchQueue.put(batchRequest)
            } catch (e: Exception) {
                SdkLogs.e(TAG, "encountered exception", e)
            }
        })

    }

    /**
     * Runs about once a second from the timer. Requests are grouped by mergedClass and reduced to
     * one per class, so three queued discovery requests and one health request become two posts.
     */
    internal fun postAvailableRequests() {
        val drained = LinkedList<BatchDiscoveryRequest>()
        if (batchQueue.drainTo(drained) > 0) {

            val latestRequestsByClass = drained
                .groupBy { it.mergedClass() }

            val discovered = latestRequestsByClass[DiscoveryRequestClass.MERGED_DISCOVERY]
                ?.reduce { a, b -> a.merge(b, DiscoveryRequestClass.MERGED_DISCOVERY) }

            val health = latestRequestsByClass[DiscoveryRequestClass.MERGED_HEALTH]
                ?.reduce { a, b -> a.merge(b, DiscoveryRequestClass.MERGED_HEALTH) }

            // False when nothing was queued for discovery or its post failed; only a sent
            // discovery post can trigger the first-post callback.
            val sentDiscovery = discovered?.let { batchSync(it) } ?: false

            // do not fail or retry POST returns for health
            health?.let { batchSync(it) }

            if (sentDiscovery && !firstDiscoveryPosted.get()) {
                firstDiscoveryPosted.set(true)
                discoveryPostCallback?.onDiscoveryPostScheduled()
            }
        }

        // Schedule the discovery max end on both footprint and health completion
        if (discoveryEnded.get() && healthEnded.get()) {

            discoveryPostCallback?.onDiscoveryPostCompleted()

            SdkLogs.i(
                TAG,
                "BATCH outstanding post-discovery: $batchQueue latch: ${endBatchLatch.count}"
            )

            if (endBatchLatch.count > 0) {
                endBatchLatch.countDown()

                // Shares the lock with scheduleStream; the recheck keeps a timer that a run
                // started after the outer check has just created.
                synchronized(this) {
                    if (discoveryEnded.get() && healthEnded.get()) {
                        streamFuture?.let { interruptFuture(it) }
                        streamFuture = null
                    }
                }

                // final throughput now, using the depleted queue
                // this should largely go unused EXCEPT in the unlikely event
                // that requests are added between the boolean unlock and the cancel
                try {
                    // Each poll waits up to five seconds, so the loop ends only after five quiet
                    // seconds. For example, one late request is handed to the pool unmerged, then
                    // the next poll times out. This keeps the current pool thread busy for at
                    // least that long.
                    do {
                        val request: BatchDiscoveryRequest? =
                            batchQueue.poll(5, TimeUnit.SECONDS)
                        request?.let { batchRequestPool.execute { batchSync(it) } }
                    } while (request != null)
                } catch (e: InterruptedException) {
                    SdkLogs.e(TAG, "was interrupted")
                } catch (e: Exception) {
                    SdkLogs.e(TAG, "encountered exception", e)
                } finally {
                    // Leftover items are only logged; they stay queued for a later pass.
                    if (batchQueue.size == 0) {
                        SdkLogs.i(TAG, "BATCH drained queue successfully")
                    } else {
                        SdkLogs.e(
                            TAG,
                            "BATCH failed to drain queue: unsent:${batchQueue.size}"
                        )
                    }

                    endBatchLatch = CountDownLatch(1)
                    SdkLogs.i(TAG, "BATCH loop terminating, queue: $batchQueue")
                }
            }
        }
    }

    /**
     * Health classes use the health session id and others use the discover id. Without an id
     * nothing is sent, the result is false, and errorHandler is not called.
     */
    internal fun batchSync(batchRequest: BatchDiscoveryRequest) : Boolean {
        val requestClass = batchRequest.requestClass()
        val summary = batchRequest.summary()

        val health = requestClass.isHealth()
        val sessionId: String = (if (health) sessionManager.healthId else sessionManager.discoverId)?: ""

        var success = false
        SdkLogs.i(TAG, "start BATCH class:${requestClass} count:${summary}")

        if (sessionId.isNotEmpty()) {
            success = makeRequest(sessionId, batchRequest)

        } else {
            SdkLogs.e(TAG, "no discovery or health session in progress")
            SdkLogs.e(TAG, "error BATCH class:${requestClass} count:${summary}")
        }

        return success
    }

    /**
     * A missing jwt token is sent as an empty header value. If execute throws, response stays
     * null, so reportError gets no status and reports UnknownError.
     */
    private fun makeRequest(headerId: String, batchRequest: BatchDiscoveryRequest): Boolean {
        val requestClass = batchRequest.requestClass()
        val summary = batchRequest.summary()
        var success = false
        val call: Call<Void> =
            api.batch(headerId,
                sessionManager.partnerInfo.partnerPlatformId,
                sessionManager.jwtToken ?: "",
                batchRequest)

        var response: Response<Void>? = null
        try {
            response = call.execute()
        } catch (e: Exception) {
            SdkLogs.e(TAG, "error BATCH class:${requestClass} count:${summary}", e)

        } finally {
            SdkLogs.i(TAG, "end BATCH class:${requestClass} count:${summary}")
        }

        success = (response?.isSuccessful)?: false

        if (!success) {
            reportError(response, batchRequest.requestClass.category())
        }

        return success
    }

    // pull devices from present discovery session
    fun getDevices(): List<Device>? {
        // Function references let the processor report errors here and forward device directives
        // to the inspect callback.
        return WixiApiResponseProcessor.processDevices(sessionManager, api, this::reportError, this::inspectHandler)
    }

    // pull health from present health session
    fun getHealth(): List<Health>? {
        return WixiApiResponseProcessor.processHealth(sessionManager, api, this::reportError)
    }

    // pull new tips
    fun getTips(): List<Tip>? {
        return WixiApiResponseProcessor.processTips(sessionManager, api, this::reportError)
    }

    // pull Wixi IP geo data
    fun getGeoIp(dnsResolver: String): GeoIpResponse? {
        return WixiApiResponseProcessor.processGeoIp(sessionManager, api, dnsResolver, this::reportError)
    }

    fun setDiscoveryPostCallback(callback: DiscoveryPostCallback) {
        discoveryPostCallback = callback
    }

    fun setDiscoverInspectCallback(callback: DiscoveryInspectCallback) {
        discoveryInspectCallback = callback
    }

    private fun inspectHandler(deviceId: String, directives: List<DeviceInspectDirective>) {
        discoveryInspectCallback?.onDeviceDirectives(deviceId, directives)
    }

    /**
     * Clears the per-run flags before starting the timer, so the first tick sees an active run.
     */
    override fun onDiscoveryStarted() {
        firstDiscoveryPosted.set(false)
        discoveryEnded.set(false)
        discoveryPostCallback?.onDiscoveryInit()

        scheduleStream()
    }

    override fun onDiscoveryEnded() {
        discoveryEnded.set(true)
    }

    /**
     * Starting health while discovery is active replaces the shared timer rather than adding a
     * second one.
     */
    override fun onHealthStarted() {
        healthEnded.set(false)

        scheduleStream()
    }

    override fun onHealthEnded() {
        healthEnded.set(true)
    }


    /**
     * Synchronized so that two concurrent starts cannot both keep a running timer.
     */
    @Synchronized
    private fun scheduleStream() {
        streamFuture?.let { interruptFuture(it) }

        // Zero delay, one-second period. The timer thread only hands work to batchRequestPool, so
        // a slow post does not delay ticks, and passes can overlap on the pool.
        streamFuture =
            scheduleRequestPool.scheduleAtFixedRate({ batchRequestPool.execute { postAvailableRequests() } },
                0L,
                1L,
                TimeUnit.SECONDS)
    }

    /**
     * cancel(true) also interrupts the task if it is running; finished futures are left alone.
     */
    private fun interruptFuture(future: Future<*>) {
        SdkLogs.i(TAG, "interrupting future: $future")

        try {
            if (!future.isDone()) {
                future.cancel(true)
            }
        } catch (e: Exception) {
            SdkLogs.e(TAG, "encountered exception", e)
        }

    }

    /**
     * Trigger error hooks for client.
     * @see WixiErrorHandler
     */
    private fun reportError(response: Response<*>?, category: WixiCategory) {
        var error: HttpErrorResponse? = null
        try {
            // A missing or unparsable error body leaves error null; parse exceptions are only
            // logged.
            error = Gson().fromJson(response?.errorBody()?.string() ?: "",
                HttpErrorResponse::class.java)
        } catch (e: Exception) {
            SdkLogs.e(TAG, "encountered exception", e)
        }

        // Prefers the code from the error body, then the HTTP status, then -1. For example, 404
        // gives RequestFailure, 401 during Enroll gives EnrollRequestFailure, and 401 on a batch,
        // 2xx/3xx, or -1 gives UnknownError.
        val errorCode = (error?.errorCode ?: response?.code()) ?: -1

        val code = when {
            errorCode == 400 || errorCode in 402..599 -> {
                WixiErrorCode.RequestFailure
            }

            errorCode == 401 && category == WixiCategory.Enroll -> {
                WixiErrorCode.EnrollRequestFailure
            }

            else -> {
                WixiErrorCode.UnknownError
            }
        }

        // The server's message wins over the generic description of the mapped code.
        val message = (error?.errorMessage ?: code.description)
        SdkLogs.s(TAG, "(${code.code} - ${errorCode}) $message")

        // Any 401, whatever the category, clears the session, so the next enroll call must enroll
        // again.
        if (errorCode == 401) {
            SdkLogs.e(TAG, "Received 401 - destroying session")
            sessionManager.destroySession()
        }

        errorHandler.onError(code, category, message )
    }

    fun isEnrolled(): Boolean {
        return sessionManager.isAuthed()
    }

    /**
     * onDiscoveryInit fires from onDiscoveryStarted. onDiscoveryPostScheduled fires after the
     * first successful discovery post of a run. onDiscoveryPostCompleted fires on passes where
     * discovery and health have both ended.
     */
    interface DiscoveryPostCallback {
        fun onDiscoveryInit()

        fun onDiscoveryPostScheduled()

        fun onDiscoveryPostCompleted()
    }

    /**
     * Receives the directives the device processor passes to inspectHandler, keyed by device id.
     */
    interface DiscoveryInspectCallback {
        fun onDeviceDirectives(deviceId: String, directives: List<DeviceInspectDirective>)
    }

    companion object {
        private const val TAG = "WixiApiConsumer"
    }
}
