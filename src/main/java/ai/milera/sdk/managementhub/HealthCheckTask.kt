/*
 * Runs a chain of network health checks on an AsyncTask background thread. It starts an ISP info
 * check first, then DNS latency, TCP connection time and network speed checks, one after another.
 * A listener wrapper around the ISP check saves the DNS latency config and geo-IP response when
 * that check completes, and the DNS check is built with whatever config has been saved by then. A
 * cancel flag is read before each step after the ISP check. cancelTask sets this flag and also
 * cancels the DNS, TCP and speed checks that have already been stored.
 */
package ai.milera.sdk.managementhub

import ai.milera.sdk.api.DnsLatencyConfig
import ai.milera.sdk.api.WixiApiConsumer
import ai.milera.sdk.discovery.healthhub.DnsLatencyCheck
import ai.milera.sdk.discovery.healthhub.HealthCheck
import ai.milera.sdk.discovery.healthhub.HealthCheckListener
import ai.milera.sdk.discovery.healthhub.IspInfoCheck
import ai.milera.sdk.discovery.healthhub.NetworkSpeedCheck
import ai.milera.sdk.discovery.healthhub.NetworkSpeedCheckListener
import ai.milera.sdk.discovery.healthhub.TcpConnectionTimeCheck
import ai.milera.sdk.discovery.utils.SdkLogs
import ai.milera.sdk.utils.JsonLoader
import ai.milera.sdk.utils.NativeBridge
import ai.milera.sdk.wixicore.WixiHealthCheck
import ai.milera.sdk.wixicore.WixiNetworkTransport

import android.content.Context
import android.os.AsyncTask

/**
 * <p> Executes health checks on an asynchronous thread
 * </p>
 */
internal class HealthCheckTask(private val apiConsumer: WixiApiConsumer,
                               private val networkTransport: WixiNetworkTransport,
                               private val healthCheckListener: HealthCheckListener,
                               private val venueIdCallback: WixiHealthCheck.WixiVenueIdCallback,
                               private val networkSpeedCheckListener: NetworkSpeedCheckListener?,
                               private val appContext: Context,
                               private val healthId: String): AsyncTask<Context?, Void?, Unit?>() {
    private val tag = "HealthCheckTask"
    /**
     * Set by cancelTask, or by the exception path when there is no transport or internet;
     * doInBackground returns early when it finds this true.
     */
    private var cancelOverride = false
    /**
     * These four fields stay null until their check has been started, so the safe calls in
     * cancelTask skip any check not yet created.
     */
    private var dnsLatencyCheck: DnsLatencyCheck? = null
    private var ispInfoCheck: IspInfoCheck? = null
    private var tcpConnectionCheck: TcpConnectionTimeCheck? = null
    private var networkSpeedCheck: NetworkSpeedCheck? = null

    /**
     * Cancels the health check in progress
     */
    fun cancelTask(){
        // Set before cancel(true) so the flag checks in doInBackground stop any later check from
        // being created.
        cancelOverride = true
        cancel(true)
        dnsLatencyCheck?.cancelTask()
        tcpConnectionCheck?.cancelTask()
        networkSpeedCheck?.cancelTask()
    }

    override fun doInBackground(vararg params: Context?) {
        SdkLogs.i(tag, "Executing doInBackground")
        try {
            if (cancelOverride) return
            apiConsumer.initHealthSession()
            NativeBridge.loadLibraries(appContext)
            val testConfiguration = JsonLoader.loadTestConfiguration(appContext)
            var dnsLatencyConfig: DnsLatencyConfig? = null
            var geoIpResponse: Any? = null
            // Passes onStart on only when a transport exists and the internet is reachable, drops
            // every onUpdate message, and always passes onComplete on.
            val ispHealthCheck = object : HealthCheckListener{
                override fun onStart(operation: HealthCheck<*>) {
                    if (networkTransport.hasTransport() && networkTransport.isInternetReachable()) {
                        healthCheckListener.onStart(operation)
                        if (operation is IspInfoCheck) {
                            operation.logExternal("$tag started. Awaiting its completion...")
                        }
                    }
                }

                override fun onUpdate(operation: HealthCheck<*>, message: String) {
                }

                override fun onComplete(operation: HealthCheck<*>) {
                    if (operation is IspInfoCheck) {
                        operation.logExternal("$tag done. Now obtaining latencies")
                        // These captured locals are read when the DNS check is built below; if
                        // completion has not run by then, the DNS check gets a null config.
                        dnsLatencyConfig = operation.dnsLatencyConfig
                        geoIpResponse = operation.ispGeoIpResponse
                    }
                    healthCheckListener.onComplete(operation)
                }
            }
            val ispInfoCheck = IspInfoCheck(appContext, apiConsumer, networkTransport, testConfiguration, ispHealthCheck, venueIdCallback)
            ispInfoCheck.start()
            this.ispInfoCheck = ispInfoCheck
            // Checked again after each start, so a cancel that arrives while one check is starting
            // stops the next one from being created.
            if (cancelOverride) return
            val dnsLatencyCheck = DnsLatencyCheck(appContext, apiConsumer, networkTransport, dnsLatencyConfig, healthCheckListener)
            dnsLatencyCheck.start()
            this.dnsLatencyCheck = dnsLatencyCheck
            if (cancelOverride) return
            val tcpConnectionCheck = TcpConnectionTimeCheck(appContext, testConfiguration, apiConsumer, networkTransport, healthCheckListener)
            tcpConnectionCheck.start()
            this.tcpConnectionCheck = tcpConnectionCheck
            if (cancelOverride) return
            val networkSpeedCheck = NetworkSpeedCheck(appContext, apiConsumer,
                    networkTransport, healthCheckListener, networkSpeedCheckListener)
            networkSpeedCheck.start()
            this.networkSpeedCheck = networkSpeedCheck
            SdkLogs.i(tag, "Waiting for checks to complete")
        }catch (e: Exception) {
            // Any exception ends the chain, so no later check is started; the task is only marked
            // cancelled when connectivity is also missing.
            SdkLogs.e(tag, "encountered exception", e)
            val hasTransport = networkTransport.hasTransport()
            val hasInternet = getHasInternet(hasTransport)
            updateHealthCheckStatusIfApplicable(hasTransport, hasInternet)
        }
    }

    private fun getHasInternet(hasTransport: Boolean): Boolean {
        // Reachability is only asked for when a transport exists; with no transport the answer is
        // false at once.
        return if (hasTransport) {
            networkTransport.isInternetReachable()
        }else{
            false
        }
    }

    private fun updateHealthCheckStatusIfApplicable(hasTransport: Boolean, hasInternet: Boolean) {
        //Transport is not available, stop the run
        if (!hasTransport || !hasInternet) {
            cancelOverride = true
        }
    }
}
