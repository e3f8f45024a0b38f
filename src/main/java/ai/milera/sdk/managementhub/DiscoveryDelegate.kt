/*
 * Runs one discovery session and blocks the calling thread until it settles, collecting devices,
 * gateways, tips and status into a shared DiscoveryResult. call() starts the session through
 * runDiscovery, then waits on a one-slot queue that onDiscoveryStatusChange fills from the
 * executor, and keeps waiting while RUNNING arrives. Each discovery callback updates the result
 * and forwards the event to the optional outer callback through notifyCallback. Router
 * credentials, supplied at construction or through requestAdvancedDiscovery, trigger a router
 * login once a supported gateway is seen. A successful login then enqueues advanced discovery on
 * the scheduler that runDiscovery created.
 */
package ai.milera.sdk.managementhub

import ai.milera.sdk.api.DeviceInspectDirective
import ai.milera.sdk.api.WixiApiConsumer
import ai.milera.sdk.discovery.discoveryhub.DiscoveryScheduler
import ai.milera.sdk.discovery.discoveryhub.DiscoverySchedulerCallback
import ai.milera.sdk.discovery.utils.SDKGlobal
import ai.milera.sdk.discovery.utils.SdkLogs
import ai.milera.sdk.gi.utils.GILocalStorage
import ai.milera.sdk.wixicore.WixiDevice
import ai.milera.sdk.wixicore.WixiDiscovery
import ai.milera.sdk.wixicore.WixiGateway
import ai.milera.sdk.wixicore.WixiGatewayInteraction
import ai.milera.sdk.wixicore.WixiNetworkTransport
import ai.milera.sdk.wixicore.WixiRouterCredentials
import ai.milera.sdk.wixicore.WixiTip
import android.content.Context
import android.os.Handler
import java.util.concurrent.ExecutorService
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

private const val TAG: String = "DiscoveryDelegate"

class DiscoveryDelegate(
    apiConsumer: WixiApiConsumer,
    handler: Handler,
    val context: Context,
    val networkTransport: WixiNetworkTransport,
    val executorService: ExecutorService,
    val callback: WixiDiscovery.DiscoveryCallback?,
    var wixiRouterCredentials: WixiRouterCredentials?,
    var advancedDiscoveryCallback: WixiGatewayInteraction.LoginToRouterCompletedCallback?
) : ManagementDelegate<DiscoveryResult>(apiConsumer, handler), WixiDiscovery.DiscoveryCallback, WixiApiConsumer.DiscoveryInspectCallback {

    /**
     * A single result object is mutated by the callbacks below and returned by call().
     */
    override val result: DiscoveryResult = DiscoveryResult()

    /**
     * With capacity 1, the queue holds at most one status that call() has not yet taken, so a
     * second offer waits until the loop polls again.
     */
    private val blockingQueue = LinkedBlockingQueue<WixiDiscovery.WixiDiscoveryStatus>(1)

    private var discoveryTaskScheduler: DiscoveryScheduler? = null
    // Insights scheduler mapped to the same lifecycle as discovery (start/cancel).
    private var insightsScheduler: InsightsScheduler? = null

    override fun call(): DiscoveryResult {
        try {
            runDiscovery()

            while (true) {

                // Each status restarts the 75-second wait. RUNNING keeps the loop going, while any
                // other status, or null after 75 seconds without one, ends it. For example,
                // RUNNING followed by silence for 75 seconds exits with whatever status the result
                // holds.
                val status: WixiDiscovery.WixiDiscoveryStatus? = blockingQueue.poll(75, TimeUnit.SECONDS)

                if (status == WixiDiscovery.WixiDiscoveryStatus.RUNNING) {
                    SdkLogs.i(TAG, "discovery result: $result")
                    continue
                }

                break
            }
        } catch (ite: InterruptedException) {
            // Interruption is only logged, and unlike the other exceptions it does not cancel the
            // schedulers.
            SdkLogs.e(TAG, "was interrupted", ite)
        } catch (ee: Exception) {
            SdkLogs.e(TAG, "encountered exception", ee)
            // This also covers failures thrown from runDiscovery, such as the cast of apiConsumer,
            // and stops any schedulers already started.
            cancelDiscovery()
        } finally {
            // Connectivity is re-checked after the wait, unless the result already reports a
            // network failure, so a link lost mid-session still reaches the callback. Transport is
            // checked before internet, so losing both reports NO_WIFI.
            if (result.discoveryStatus != WixiDiscovery.WixiDiscoveryStatus.NO_WIFI &&
                    result.discoveryStatus != WixiDiscovery.WixiDiscoveryStatus.NO_INTERNET) {

                if (networkTransport.hasNoTransport()) {
                    callback?.onDiscoveryStatusChange(WixiDiscovery.WixiDiscoveryStatus.NO_WIFI)
                    result.discoveryStatus = WixiDiscovery.WixiDiscoveryStatus.NO_WIFI
                    return result
                }

                if (networkTransport.isInternetUnreachable()) {
                    callback?.onDiscoveryStatusChange(WixiDiscovery.WixiDiscoveryStatus.NO_INTERNET)
                    result.discoveryStatus = WixiDiscovery.WixiDiscoveryStatus.NO_INTERNET
                    return result
                }
            }
        }

        return result
    }

    override fun cancel() {
        cancelDiscovery()
    }

    /**
     * The stored credentials and callback are also used by later gateway discoveries, not only by
     * this call.
     */
    fun requestAdvancedDiscovery(routerCredentials: WixiRouterCredentials,
                                 completionCallback: WixiGatewayInteraction.LoginToRouterCompletedCallback? = null) {
        this.wixiRouterCredentials = routerCredentials
        this.advancedDiscoveryCallback = completionCallback
        // Login happens at once only if a gateway list has already arrived containing a supported
        // gateway. Otherwise the next onGatewayDiscovery uses the stored credentials.
        this.result.gatewayList?.firstOrNull { it.isSupportedGateway }?.let {
            loginToRouter(routerCredentials.username, routerCredentials.password)
        }
    }

    override fun onDeviceDiscovery(wixiDeviceList: ArrayList<WixiDevice>?) {
        // The result keeps a copy without null entries, while the callback receives the original
        // list unchanged.
        result.deviceList = wixiDeviceList?.filterNotNull()?.toList()
        notifyCallback {
            callback?.onDeviceDiscovery(wixiDeviceList)
        }
    }

    override fun onGatewayDiscovery(wixigatewayList: ArrayList<WixiGateway>?) {
        result.gatewayList = wixigatewayList

        notifyCallback {
            callback?.onGatewayDiscovery(wixigatewayList)
        }

        // While credentials are set, every gateway callback that contains a supported gateway
        // starts a new login. The gateway itself is not passed to the login.
        wixiRouterCredentials?.let { wixiRouterCreds ->
            // Iterate through gateway list and find out if any gateway is supported by sdk.
            wixigatewayList?.firstOrNull { it.isSupportedGateway }?.let {
                loginToRouter(wixiRouterCreds.username, wixiRouterCreds.password)
            }
        }
    }

    override fun onTipFetchCompletion(wixiTipsList: ArrayList<WixiTip>?) {
        result.tipsList = wixiTipsList?.filterNotNull()?.toList()
        notifyCallback {
            callback?.onTipFetchCompletion(wixiTipsList)
        }
    }

    override fun onDiscoveryStatusChange(wixiDiscoveryStatus: WixiDiscovery.WixiDiscoveryStatus) {
        result.discoveryStatus = wixiDiscoveryStatus
        notifyCallback {
            callback?.onDiscoveryStatusChange(wixiDiscoveryStatus)
        }

        // The offer runs off the calling thread because, with the one-slot queue, it can block for
        // up to 30 seconds while call() takes the previous status. A status that cannot be queued
        // in that time is dropped and logged.
        executorService.execute {
            var offer: Boolean? = null
            try {
                offer = blockingQueue.offer(wixiDiscoveryStatus, 30, TimeUnit.SECONDS)
            } catch (ie: InterruptedException) {
                SdkLogs.e(TAG, "was interrupted", ie)
            } catch (ee: Exception) {
                SdkLogs.e(TAG, "encountered exception", ee)
            } finally {
                // offer stays null when the offer call threw, so that case also logs the timeout
                // message.
                if (offer != true) {
                    SdkLogs.e(TAG, "offer timed out")
                }
            }
        }
    }

    override fun onDeviceDirectives(deviceId: String, directives: List<DeviceInspectDirective>) {
        // Directives are dropped while no scheduler has been stored, for example after an early
        // no-network return from runDiscovery.
        discoveryTaskScheduler?.enqueueDeviceDirectives(deviceId, directives)
    }

    private fun runDiscovery() {
        // Shared state left over from an earlier session is cleared before any check runs.
        SDKGlobal.clearData()
        GILocalStorage.clear()

        // Without transport or internet the session ends at once. Null device, tip and gateway
        // results are delivered, and the failure status offered to the queue ends call()'s wait.
        if (networkTransport.hasNoTransport()) {
            result.discoveryStatus = WixiDiscovery.WixiDiscoveryStatus.NO_WIFI
            onDeviceDiscovery(null)
            onDiscoveryStatusChange(WixiDiscovery.WixiDiscoveryStatus.NO_WIFI)
            onTipFetchCompletion(null)
            onGatewayDiscovery(null)
            return
        }

        if (networkTransport.isInternetUnreachable()) {
            result.discoveryStatus = WixiDiscovery.WixiDiscoveryStatus.NO_INTERNET
            onDeviceDiscovery(null)
            onDiscoveryStatusChange(WixiDiscovery.WixiDiscoveryStatus.NO_INTERNET)
            onTipFetchCompletion(null)
            onGatewayDiscovery(null)
            return
        }

        // check whether the current gateway is supported.
        GiCommunicatorTasks(apiConsumer).checkIfSupportedGateway(context, this)

        // receive device inspect directives from the api consumer.
        apiConsumer.setDiscoverInspectCallback(this)

        // RUNNING is queued before the schedulers start, which keeps call() waiting.
        onDiscoveryStatusChange(WixiDiscovery.WixiDiscoveryStatus.RUNNING)

        // apiConsumer must also implement DiscoverySchedulerCallback; otherwise the cast throws,
        // and call() catches the exception and cancels.
        val discoveryTaskScheduler =
            DiscoveryScheduler(context,
                apiConsumer,
                networkTransport,
                apiConsumer as DiscoverySchedulerCallback,
                this)

        // Insights scheduler starts discovery and polling.
        val insightsScheduler = InsightsScheduler(networkTransport, apiConsumer)
        // The insights scheduler is stored before it starts, so cancelDiscovery can still reach it
        // if startDiscoveryAndPoll throws.
        this.insightsScheduler = insightsScheduler
        insightsScheduler.startDiscoveryAndPoll(discoveryTaskScheduler, this)
        this.discoveryTaskScheduler = discoveryTaskScheduler
    }

    private fun runAdvancedDiscovery() {
        discoveryTaskScheduler?.run {
            // Advanced discovery needs a live scheduler, so nothing happens before runDiscovery
            // stores one. A canceled scheduler only logs a hint to start discovery first.
            if (isCanceled()) {
                SdkLogs.s(TAG, "Perform startDiscovery() before current action")
                return
            }

            try {
                enqueueAdvancedDiscovery()
            } catch (ee: Exception) {
                SdkLogs.s(TAG, "Perform startDiscovery() before current action")
                SdkLogs.e(TAG, "encountered exception", ee)
            }
        }
    }

    private fun loginToRouter(username: String, password: String) {
        val loginCallback = object : WixiGatewayInteraction.LoginToRouterCompletedCallback {

            // advancedDiscoveryCallback is read when the login completes, so the callback from the
            // latest requestAdvancedDiscovery call is notified on both success and failure.
            override fun onLoginCompleted(loginToRouterSucceeded: Boolean, updatedWixiGateway: WixiGateway?) {
                // trigger advanced discovery task.
                if (loginToRouterSucceeded) {
                    runAdvancedDiscovery()
                }

                // notify callback with boolean.
                advancedDiscoveryCallback?.onLoginCompleted(loginToRouterSucceeded, updatedWixiGateway)
            }

        }

        WixiGatewayInteraction.getInstance().loginToRouter(username,
            password,
            loginCallback)
    }

    private fun cancelDiscovery() {
        // Cancel insights scheduler with the same session lifecycle.
        insightsScheduler?.cancel()
        discoveryTaskScheduler?.run { cancel() }
        // The discovery session on the api consumer is ended only after both schedulers have been
        // told to cancel.
        apiConsumer.cancelDiscoverySession(false)
    }
}
