/*
 * Builds the network transport, the Retrofit API and the API consumer once for each WixiSnap. Each
 * snap then runs enrollment and, only when it succeeds, discovery and health in parallel on a
 * cached pool, and it posts one onCompleted on the main thread. A new snap first cancels any snap
 * in progress. Cancel reaches the running parts in two ways: through the delegates' own cancel
 * functions and by interrupting their futures.
 */
package ai.milera.sdk.wixicore

import ai.milera.sdk.api.MainNetworkTransport
import ai.milera.sdk.api.PartnerInfo
import ai.milera.sdk.api.WixiApi
import ai.milera.sdk.api.WixiApiConsumer
import ai.milera.sdk.api.WixiErrorHandler
import ai.milera.sdk.api.WixiSessionManager
import ai.milera.sdk.discovery.utils.SdkLogs
import ai.milera.sdk.managementhub.DiscoveryDelegate
import ai.milera.sdk.managementhub.EnrollmentDelegate
import ai.milera.sdk.managementhub.HealthCheckDelegate
import ai.milera.sdk.provider.WixiProviders
import android.content.Context
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import java.util.concurrent.Future
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

private const val TAG = "WixiSnap"

/**
 * One network snapshot: enrollment, then discovery and health (as scoped), then onCompleted.
 * The cloud's base URL is the environment's, unless the setting ai.milera.sdk.baseUrl names another.
 */
class WixiSnap private constructor(builder: Builder) {

    private val context: Context = builder.context.applicationContext
    private val scopes: Set<WixiScope> = builder.scopes
    private val healthCallback = builder.healthCallback
    private val venueIdCallback = builder.venueIdCallback
    private val discoveryCallback = builder.discoveryCallback
    /**
     * A main-looper handler, so onCompleted and the callbacks that delegates post reach the app on
     * the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The pool is unbounded because run blocks on the discovery and health futures, which it
     * submits to this same pool.
     */
    private val executor = WixiProviders.provideThreadPool()
    private val networkTransport: MainNetworkTransport
    private val apiConsumer: WixiApiConsumer
    /**
     * The future, delegates and runs fields are volatile because run writes them on a worker while
     * cancel reads them on the caller's thread.
     */
    @Volatile private var snapFuture: Future<*>? = null
    @Volatile private var delegates: List<() -> Unit> = emptyList()
    @Volatile private var runs: List<Future<*>> = emptyList()

    init {
        val appProps = context.getSharedPreferences("app_properties_prefs", Context.MODE_PRIVATE)
        // The app properties are saved before the session manager is built, and the manager is
        // given these same preferences.
        builder.appProperties?.let { appProps.edit().putString("appProps", it).apply() }
        val sessionManager = WixiSessionManager(context.getSharedPreferences("wixi_prefs", Context.MODE_PRIVATE),
            appProps, PartnerInfo(), null)
        networkTransport = MainNetworkTransport(
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager, sessionManager)
        val api = Retrofit.Builder()
            .baseUrl(System.getProperty("ai.milera.sdk.baseUrl") ?: sessionManager.endpoint)
            .client(networkTransport.apiOkHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(WixiApi::class.java)
        // Errors reported to this handler are only logged, with their category and description.
        val errorHandler = object : WixiErrorHandler {
            override fun onError(code: WixiErrorCode, category: WixiCategory, message: String) {
                SdkLogs.e(TAG, "$category ${code.description}: $message")
            }
        }
        apiConsumer = WixiApiConsumer(api, networkTransport, sessionManager, errorHandler, context)
    }

    /**
     * Runs the snap on a worker thread. A callback that also takes enrollment events gets them.
     */
    fun snap(callback: WixiSnapCompletionCallback) {
        // Cancels any earlier run first. An interrupted earlier run posts no onCompleted if its
        // interrupt flag is still set at the check near the end of run.
        cancel()
        snapFuture = executor.submit { run(callback) }
    }

    fun cancel() {
        // The delegates' cancel functions run first so that each part stops its own work; then the
        // futures are interrupted.
        delegates.forEach { it() }
        runs.forEach { it.cancel(true) }
        snapFuture?.cancel(true)
        snapFuture = null
    }

    private fun run(callback: WixiSnapCompletionCallback) {
        val enrollment = EnrollmentDelegate(apiConsumer, handler, networkTransport,
            callback as? WixiCore.EnrollmentCompleteCallbackWithStatus)
        delegates = listOf(enrollment::cancel)
        // A null result counts as not enrolled.
        val enrolled = enrollment.call()?.enrollmentStatus == WixiCore.WixiEnrollmentStatus.SUCCESS
        // These NOT_ENROLLED defaults are what onCompleted reports when enrollment fails.
        var discoveryStatus = WixiDiscovery.WixiDiscoveryStatus.NOT_ENROLLED
        var healthStatus = WixiHealthCheck.WixiHealthCheckStatus.NOT_ENROLLED
        if (enrolled) {
            val discovery = DiscoveryDelegate(apiConsumer, handler, context, networkTransport, executor,
                discoveryCallback, null, null)
            // The health session is opened before the health delegate is built, because the
            // delegate takes its id; an empty string is passed when there is no id.
            apiConsumer.initHealthSession()
            val health = HealthCheckDelegate(apiConsumer, networkTransport, handler, context, executor,
                healthCallback, venueIdCallback, null, apiConsumer.getHealthId() ?: "")
            // Replaces the enrollment cancel, since enrollment has already finished.
            delegates = listOf(discovery::cancel, health::cancel)
            // A part outside the scope is not submitted. For example, with scopes {Discovery},
            // healthRun is null and health reports CANCELED.
            val discoveryRun = if (WixiScope.Discovery in scopes) executor.submit(discovery) else null
            val healthRun = if (WixiScope.Health in scopes) executor.submit(health) else null
            runs = listOfNotNull(discoveryRun, healthRun)
            // get blocks until each part ends, and a null result counts as CANCELED. If a part
            // throws or is canceled, get throws, run ends there and no onCompleted is posted.
            discoveryStatus = discoveryRun?.get()?.discoveryStatus ?: WixiDiscovery.WixiDiscoveryStatus.CANCELED
            healthStatus = healthRun?.get()?.healthCheckStatus ?: WixiHealthCheck.WixiHealthCheckStatus.CANCELED
        }
        // After cancel interrupts this thread, the snap ends without posting onCompleted.
        if (Thread.currentThread().isInterrupted) return
        val discoverId = apiConsumer.getDiscoverId()
        val healthId = apiConsumer.getHealthId()
        // The discover and health ids are read on the worker thread, but getGoId is read on the
        // main thread when the post runs.
        handler.post { callback.onCompleted(discoveryStatus, healthStatus, apiConsumer.getGoId(), discoverId, healthId) }
    }

    class Builder(internal val context: Context) {
        /**
         * By default a snap runs all scopes.
         */
        internal var scopes: Set<WixiScope> = WixiScope.values().toSet()
        internal var healthCallback: WixiHealthCheck.HealthCallback? = null
        internal var venueIdCallback: WixiHealthCheck.WixiVenueIdCallback? = null
        internal var discoveryCallback: WixiDiscovery.DiscoveryCallback? = null
        internal var appProperties: String? = null

        /**
         * Replaces the scope set rather than adding to it. An empty set runs only enrollment, and
         * both parts then report CANCELED.
         */
        fun withScope(scopes: Set<WixiScope>) = apply { this.scopes = scopes }

        /**
         * The venue-id callback may be null, while the health callback is required.
         */
        fun withHealth(callback: WixiHealthCheck.HealthCallback, venueIdCallback: WixiHealthCheck.WixiVenueIdCallback?) =
            apply { healthCallback = callback; this.venueIdCallback = venueIdCallback }

        fun withDiscovery(callback: WixiDiscovery.DiscoveryCallback) = apply { discoveryCallback = callback }

        fun withAppProperties(appProperties: String) = apply { this.appProperties = appProperties }

        fun build() = WixiSnap(this)
    }
}
