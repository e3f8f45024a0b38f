/*
 * Gathers broadband details for one gateway over UPnP in two passes, reports them through a
 * gateway update, and uploads the raw XML that UPnP fetches along the way.
 * performAdvancedUpnpActions starts the first pass, whose callback converts known response fields
 * into exposed keys and records a received-bytes counter. Once that counter is found,
 * pollForGatewayData starts a private scheduled pool. The pool waits, reruns the UPnP actions to
 * turn the counter change into a Mbit/s rate, then polls a global lookup until gateway details for
 * the host appear and posts the updated gateways to the discovery callback on the main thread. One
 * map, filled by the first pass, is shared by every later stage, and cancel may stop the pool at
 * any point.
 */
package ai.milera.sdk.discovery.discoveryhub

import ai.milera.sdk.api.BatchDiscoveryRequest
import ai.milera.sdk.api.DiscoveryRequestClass
import ai.milera.sdk.api.WanInfoRequest
import ai.milera.sdk.api.WixiApiConsumer
import ai.milera.sdk.discovery.utils.SDKGlobal
import ai.milera.sdk.discovery.utils.SdkLogs
import ai.milera.sdk.gi.model.upnp.UpnpCallBack
import ai.milera.sdk.gi.model.upnp.UpnpCallBackResponse
import ai.milera.sdk.gi.upnp.UPNPBuilder
import ai.milera.sdk.managementhub.WixiItemManager
import ai.milera.sdk.provider.WixiProviders
import ai.milera.sdk.wixicore.WixiDiscovery
import ai.milera.sdk.wixicore.WixiGateway

import android.os.Handler
import android.os.Looper
import android.os.SystemClock

import com.google.gson.GsonBuilder

import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONObject

/**
 * Exposed keys, plus the UPnP action and field names used to find the received-bytes counter in a
 * grouped response.
 */
private const val BROADBAND_LINK_MAX_DOWN = "BroadbandLinkMaxDown"
private const val BROADBAND_TOTAL_BYTES_RECEIVED = "BroadbandTotalBytesReceived"
private const val BROADBAND_LINK_PROVISIONED_DOWN = "BroadbandLinkProvisionedDown"
/**
 * Field inside the GetTotalBytesReceived action's nested response object; both passes read it only
 * through that action's entry.
 */
private const val NEW_TOTAL_BYTES_RECEIVED = "NewTotalBytesReceived"
private const val GET_TOTAL_BYTES_RECEIVED = "GetTotalBytesReceived"
/**
 * Exposed key written in the second pass as a Mbit/s string with one decimal.
 */
private const val BROADBAND_UTILIZATION = "BroadbandUtilization"
private const val BROADBAND_LINK_MAX_UP = "BroadbandLinkMaxUp"
private const val BROADBAND_LINK_PROVISIONED_UP = "BroadbandLinkProvisionedUp"
/**
 * Both constants feed the rate formula and unit conversions below, which turn bits per millisecond
 * into megabits per second.
 */
private const val MILLISECONDS_PER_SECOND = 1000
private const val BITS_PER_MEGABIT = 1_000_000

// Maps router UPnP response fields to the exposed broadband keys
private val BROADBAND_EXPOSED_MAP = mapOf(

		"NewDownstreamMaxBitRate" to BROADBAND_LINK_MAX_DOWN,
		"NewUpstreamMaxBitRate" to BROADBAND_LINK_MAX_UP,
		"NewLayer1DownstreamMaxBitRate" to BROADBAND_LINK_MAX_DOWN,
		"NewLayer1UpstreamMaxBitRate" to BROADBAND_LINK_MAX_UP,

		"NewDownstreamCurrRate" to BROADBAND_LINK_PROVISIONED_DOWN,
		"NewUpstreamCurrRate" to BROADBAND_LINK_PROVISIONED_UP,

		"NewConnectionStatus" to "BroadbandLinkStatus",
		"NewUptime" to "BroadbandLinkUptime"
		)

/**
 * Collects WAN information from the gateway over UPnP and reports it
 */
class WanInfo(
    val ip: String,
    val make: String,
    val model: String,
    val apiConsumer: WixiApiConsumer,
    val discoveryCallback: WixiDiscovery.DiscoveryCallback
) {
    // Guarded by the lock on this object and set by pollForGatewayData. Only cancel sets it back
    // to null, so while it holds a pool, later poll calls return without doing anything.
    private var scheduledExecutorService: ScheduledExecutorService? = null

    // An empty URL stops here, before any UPnP work starts. Otherwise UPNPBuilder reports the
    // results through the callback, which can start the second pass.
    fun performAdvancedUpnpActions(presentationUrl: String) {
        if (presentationUrl.isEmpty()) {
            SdkLogs.s("Tech_8", "aborting advanced actions because no presentationUrl")
            return
        }

        SdkLogs.s("Tech_8", "advanced actions started")
        SdkLogs.s("Tech_8", "BroadbandUtilization stage 1 started")
        val upnpCallBack = object : UpnpCallBack {
            // compareAndSet on this flag makes the first valid counter start polling just once,
            // even if onSuccess is called more than once.
            private val foundBytesReceived = AtomicBoolean(false)
            private val responseMap = ConcurrentHashMap<String, String>()
            // This map becomes valueMap in pollForGatewayData and the broadbandHealth map of
            // GatewayCheckTask, so every later stage reads and writes this same instance.
            private val exposedValueMap = ConcurrentHashMap<String, String>()

            override fun onSuccess(upnpCallBackResponse: UpnpCallBackResponse?) {
                try {
                    if (upnpCallBackResponse?.response.isNullOrEmpty()) {
                        SdkLogs.s("Tech_8", "advanced actions failed because of no response")
                        SdkLogs.s("Tech_8", "BroadbandUtilization stage 1 failed because of no response")
                        return
                    }

                    // Each element is a JSON object with a "name" and a nested "response" object
                    // of field values. Elements without the nested object are skipped in this
                    // pass.
                    upnpCallBackResponse!!.response
                        .map { it.optJSONObject("response") }
                        .filterNotNull()
                        .forEach { nameValueEntry ->
                            nameValueEntry.keys().forEach { key ->
                                val value = nameValueEntry.getString(key)
                                if (value != null) {
                                    val exposedValue = transformToExposedValue(key, value)
                                    responseMap.put(key, value)
                                    // Only fields listed in BROADBAND_EXPOSED_MAP are exposed. Raw
                                    // names that share an exposed key overwrite each other, and
                                    // the last one processed wins.
                                    BROADBAND_EXPOSED_MAP[key]?.let {
                                        exposedValueMap.put(it, exposedValue)
                                    }
                                }
                            }
                        }

                    // group the raw responses by action name
                    upnpCallBackResponse.response
                        .map { it.getString("name") to it.optJSONObject("response")}
                        .toMap()
                        .mapValues { nameValueObject ->
                            val response = nameValueObject.value
                            // Copies every field of an action's nested object as a string. An
                            // action without one yields an empty map, and when two elements share
                            // a name, toMap keeps the later one.
                            val newMap = hashMapOf<String, String>()
                            response?.keys()?.forEach { key ->
                                val value = response.getString(key)
                                newMap[key] = value
                            }
                            newMap
                        }
                        .toMap().apply {
                            // Stage 1 succeeds only if the GetTotalBytesReceived action returned a
                            // NewTotalBytesReceived value that parses as a Double. Any other
                            // outcome leaves polling unstarted.
                            this[GET_TOTAL_BYTES_RECEIVED]?.let {
                                it[NEW_TOTAL_BYTES_RECEIVED]?.let {
                                    val totalBytesReceivedStr = it
                                    val totalBytesReceived =
                                        totalBytesReceivedStr.toDoubleOrNull()
                                    if (totalBytesReceived != null) {
                                        if (foundBytesReceived.compareAndSet(false, true)) {
                                            exposedValueMap.put(
                                                BROADBAND_TOTAL_BYTES_RECEIVED,
                                                totalBytesReceived.toString()
                                            )

                                            SdkLogs.s(
                                                "Tech_8",
                                                "BroadbandUtilization stage 1 succeeded"
                                            )

                                            // elapsedRealtime is a monotonic clock, so wall-clock
                                            // changes between the two samples cannot distort the
                                            // time delta.
                                            val epochMillis = SystemClock.elapsedRealtime()
                                            pollForGatewayData(
                                                presentationUrl,
                                                exposedValueMap,
                                                epochMillis
                                            )
                                        }
                                    }
                                }
                            }
                        }
                } catch (e: Exception) {
                    SdkLogs.e("Tech_8", "encountered exception", e)
                    SdkLogs.s("Tech_8", "advanced actions failed due to exception")
                    SdkLogs.s("Tech_8", "BroadbandUtilization stage 1 failed due to exception")
                }
            }

            override fun onFetchAllRawXmlFiles(xmlFiles: MutableList<String>) {
                SdkLogs.s("Tech_8", "advanced actions stage 1 fetched ${xmlFiles.size} items")
                uploadRawXmlData(xmlFiles)
            }
        }

        UPNPBuilder.getInstance().run(presentationUrl, upnpCallBack)
    }

    fun cancel() {
        try {
            synchronized(this) {
                scheduledExecutorService?.let {
                    it.shutdownNow()
                    scheduledExecutorService = null
                }
            }
        } catch (e: Exception) {
        }
    }

    // epochStart is the elapsedRealtime value taken when the first counter was read. valueMap must
    // still hold BroadbandTotalBytesReceived for the rate to be computed.
    private fun pollForGatewayData(
        presentationUrl: String,
        valueMap: ConcurrentHashMap<String, String>,
        epochStart: Long
    ) {
        // Checking and setting the field under the same lock as cancel ensures that concurrent
        // callers create at most one pool.
        val service = synchronized(this) {
            if (scheduledExecutorService != null) {
                return
            }
            // The worker below blocks on latches while the fixed-rate gateway check has to keep
            // running, so the pool needs more than one thread.
            val newService = WixiProviders.provideScheduledThreadPool(2)
            scheduledExecutorService = newService
            newService
        }

        // Requires a URL containing "//". Otherwise the split throws here, on the caller's thread,
        // before the worker is submitted.
        val ipAddress = getIpAddressFromPresentationUrl(presentationUrl)
        SdkLogs.s("Tech_8", "using ipAddress:$ipAddress for url:$presentationUrl")

        service.execute(object : Runnable {
            override fun run() {
                // Counted down only when a rate is actually computed. If the second pass fails,
                // the worker waits out the full timeout.
                val utilizationCountDownLatch = CountDownLatch(1)
                val upnpCallBack = object : UpnpCallBack {
                    override fun onSuccess(upnpCallBackResponse: UpnpCallBackResponse?) {
                        if (upnpCallBackResponse?.response.isNullOrEmpty()) {
                            SdkLogs.s(
                                "Tech_8",
                                "BroadbandUtilization stage 2 failed because of no response"
                            )
                            return
                        }

                        val epochMillis = SystemClock.elapsedRealtime()
                        // Measured from the first sample, so it includes the 2 s sleep below plus
                        // the time the UPnP actions take.
                        val timeDelta = epochMillis - epochStart
                        upnpCallBackResponse!!.response
                            .map { it.getString("name") to it.optJSONObject("response") }
                            .toMap()
                            .mapValues { nameValueObject ->
                                val response = nameValueObject.value
                                val newMap = hashMapOf<String, String>()
                                response?.keys()
                                    ?.forEach { key ->
                                        val value = response.getString(key)
                                        newMap[key] = value
                                    }
                                newMap
                            }
                            .toMap().apply {
                                this[GET_TOTAL_BYTES_RECEIVED]?.let {
                                    it[NEW_TOTAL_BYTES_RECEIVED]?.let {
                                        val totalBytesReceivedStr = it
                                        val previousTotalBytesReceivedStr =
                                            valueMap[BROADBAND_TOTAL_BYTES_RECEIVED]
                                        val previousTotalBytesReceived =
                                            previousTotalBytesReceivedStr?.toDoubleOrNull()
                                        val totalBytesReceived =
                                            totalBytesReceivedStr.toDoubleOrNull()

                                        // The previous counter is missing if the first pass never
                                        // stored it or if it was already removed after an earlier
                                        // computation.
                                        if (previousTotalBytesReceived != null && totalBytesReceived != null) {
                                            SdkLogs.s(
                                                "Tech_8",
                                                "BroadbandUtilization stage 2 succeeded"
                                            )

                                            // For example, 1,000,000 then 3,500,000 bytes over
                                            // 4000 ms gives 20,000,000 bits. That is 5000 bits/ms,
                                            // times 1000 is 5,000,000 bits/s, and divided by
                                            // 1,000,000 it formats as "5.0".
                                            val bitsDelta =
                                                (totalBytesReceived * 8f) -
                                                        (previousTotalBytesReceived * 8f)
                                            val utilization =
                                                String.format(
                                                    Locale.US,
                                                    "%.1f",
                                                    (((bitsDelta / timeDelta) * MILLISECONDS_PER_SECOND) / BITS_PER_MEGABIT)
                                                )
                                            valueMap[BROADBAND_UTILIZATION] =
                                                utilization
                                            // Removing the raw counter leaves only the derived
                                            // rate in the map that GatewayCheckTask passes on to
                                            // the gateway update.
                                            valueMap.remove(BROADBAND_TOTAL_BYTES_RECEIVED)
                                            SdkLogs.s(
                                                "Tech_8", "BroadbandUtilization=" +
                                                        "$utilization (MBits/s); bitsDelta=$bitsDelta"
                                            )

                                            utilizationCountDownLatch.countDown()
                                        } else {
                                            SdkLogs.s(
                                                "Tech_8",
                                                "BroadbandUtilization stage 2 failed because didn't find necessary info"
                                            )
                                        }
                                    }
                                }
                            }
                    }

                    override fun onFetchAllRawXmlFiles(xmlFiles: MutableList<String>) {
                        SdkLogs.s("Tech_8", "advanced actions stage 2 fetched ${xmlFiles.size} items")
                        uploadRawXmlData(xmlFiles)
                    }
                }

                // Spaces the two counter samples apart. If cancel's shutdownNow interrupts this
                // sleep, the InterruptedException is not caught here and ends the task.
                Thread.sleep(2000)
                SdkLogs.s("Tech_8", "BroadbandUtilization stage 2 started")
                UPNPBuilder.getInstance().run(presentationUrl, upnpCallBack)
                try {
                    // The wait is capped at 20 s. After a timeout or an interrupt, the gateway
                    // check still runs with whatever the map holds, which may include the raw
                    // counter.
                    utilizationCountDownLatch.await(20L, TimeUnit.SECONDS)
                } catch (e: InterruptedException) {
                    SdkLogs.e("Tech_8", "utilization was interrupted")
                } catch (e: Exception) {
                    SdkLogs.e("Tech_8", "encountered exception", e)
                }

                if (utilizationCountDownLatch.count != 0L) {
                    SdkLogs.e("Tech_8", "utilization timed out")
                }

                val gatewayCheckLatch = CountDownLatch(1)
                // The task keeps a reference to valueMap, not a copy, so it sees every change made
                // above.
                val gatewayCheckTask = GatewayCheckTask(ipAddress, valueMap, gatewayCheckLatch)

                // Runs at once and then every 2 s on the second pool thread. It keeps repeating
                // even after it counts the latch down, until shutdownNow below stops it.
                service.scheduleAtFixedRate(
                    gatewayCheckTask,
                    0L, 2L, TimeUnit.SECONDS
                )

                try {
                    gatewayCheckLatch.await(20L, TimeUnit.SECONDS)
                } catch (e: InterruptedException) {
                    SdkLogs.e("Tech_8", "gatewayCheckTask was interrupted")
                } catch (e: Exception) {
                    SdkLogs.e("Tech_8", "encountered exception", e)
                }

                if (gatewayCheckLatch.count != 0L) {
                    SdkLogs.e("Tech_8", "gatewayCheckTask timed out")
                }

                // Still null if no gateway details appeared within the timeout, in which case no
                // callback is made. The list is copied before being handed to the main thread.
                gatewayCheckTask.gatewayList?.let { gatewayList ->
                    dispatchOnUiThread(object : Runnable {
                        override fun run() {
                            discoveryCallback.onGatewayDiscovery(ArrayList(gatewayList))
                        }
                    })
                }

                // Stops the repeating gateway check. The field still refers to this shut-down
                // pool, because only cancel clears it.
                try {
                    if (!service.isShutdown) {
                        service.shutdownNow()
                    }
                } catch (e: Exception) {
                }
            }
        })
    }

    // Both UPnP passes call this with the XML files they fetched. An empty list is skipped, and
    // any failure is logged and swallowed so it cannot disturb the UPnP callbacks.
    private fun uploadRawXmlData(xmlFileList: MutableList<String>) {
        try {
            if (xmlFileList.isEmpty()) {
                SdkLogs.s("Tech_8", "no raw x data to upload")
                return
            }

            val localTimeZoneName = TimeZone.getDefault().id
            val epochTime = System.currentTimeMillis().toString()

            // Disabling HTML escaping keeps characters such as <, > and & in the XML as they are,
            // instead of writing them as unicode escapes.
            val gson = GsonBuilder().disableHtmlEscaping().create()
            val raw = gson.toJson(xmlFileList)

            // The metadata records the device time zone id and the wall-clock milliseconds at
            // upload time, both as strings.
            val metaDataElement = JSONObject()
            metaDataElement.put("localTimeZoneName", localTimeZoneName)
            metaDataElement.put("epochTime", epochTime)
            val metadata = metaDataElement.toString()

            // One request carrying this object's ip, make and model plus the JSON array of XML
            // strings, sent as a WANINFO batch.
            val wanInfoList = listOf(WanInfoRequest(ip, make, model, raw, metadata))
            val batchDiscoveryRequest = BatchDiscoveryRequest(
                tech8List = wanInfoList,
                requestClass = DiscoveryRequestClass.WANINFO
            )
            apiConsumer.batch(batchDiscoveryRequest)

            SdkLogs.s("Tech_8", "scheduled raw x data upload for ${xmlFileList.size} items")
        } catch (e: Exception) {
            SdkLogs.e("Tech_8", "encountered exception", e)
            SdkLogs.s("Tech_8", "failed to upload raw x data")
        }
    }

    private fun dispatchOnUiThread(runnable: Runnable) {
        // Posting to the main looper means discoveryCallback is always invoked on the main thread,
        // whichever pool thread asks.
        handler.post(runnable)
    }

    private fun getIpAddressFromPresentationUrl(presentationUrl: String): String {
        val urlPieces = presentationUrl.split("//")
        val pieces2 = urlPieces[1].split("/")
        val split = pieces2[0].split(":")
        return "${urlPieces[0]}//${split[0]}" // http://<ipAddress>
    }

    // Keys without a mapped rate key, such as NewConnectionStatus or NewUptime, are returned
    // unchanged.
    private fun transformToExposedValue(key: String, value: String): String {
        var exposedValue = value
        when (BROADBAND_EXPOSED_MAP[key]) {
            BROADBAND_LINK_PROVISIONED_DOWN -> {
                // Current rates are divided by 1000: "250000" becomes "250.0".
                exposedValue = String.format(Locale.US, "%.1f", value.toDouble() / 1e3)
            }

            BROADBAND_LINK_PROVISIONED_UP -> {
                exposedValue = String.format(Locale.US, "%.1f", value.toDouble() / 1e3)
            }

            BROADBAND_LINK_MAX_DOWN -> {
                // Maximum bit rates are divided by 1,000,000: "100000000" becomes "100.0".
                exposedValue = String.format(Locale.US, "%.1f", value.toDouble() / BITS_PER_MEGABIT)
            }

            BROADBAND_LINK_MAX_UP -> {
                exposedValue = String.format(Locale.US, "%.1f", value.toDouble() / BITS_PER_MEGABIT)
            }
        }
        return exposedValue
    }

    // Created on first use, so no Handler exists until a gateway list is dispatched.
    private val handler by lazy {
        Handler(Looper.getMainLooper())
    }

    // Looks up gateway details by the scheme-and-host string from getIpAddressFromPresentationUrl,
    // and applies the shared broadband map to them once they exist.
    private class GatewayCheckTask(
        private val ipAddress: String,
        private val broadbandHealth: Map<String, String>,
        private val countDownLatch: CountDownLatch
    ) : Runnable {
        /**
         * Written on a pool thread, and read by the worker only after the latch is counted down or
         * times out.
         */
        var gatewayList: List<WixiGateway>? = null

        override fun run() {
            val gatewayDetails = SDKGlobal.getFromGatewayIpMap(ipAddress)
            SdkLogs.s("Tech_8", "gatewayDetails for $ipAddress: $gatewayDetails")
            if (gatewayDetails != null) {
                SdkLogs.s("Tech_8", "updating WixiGateways with $broadbandHealth")
                gatewayList = WixiItemManager.updateWixiGateways(gatewayDetails, broadbandHealth)
                // Counted down on every successful run. Only the first countdown matters, but
                // later runs before shutdown call updateWixiGateways again and replace
                // gatewayList.
                countDownLatch.countDown()
            }
        }
    }
}
