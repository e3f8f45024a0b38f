/*
 * Runs one UPnP discovery pass as a DiscoveryTask: call() registers this object as the
 * UpnpDiscovery callback, starts discovery and then blocks on a one-count latch for up to 25
 * seconds while results arrive through the callbacks. Each device description is deduplicated by
 * URL and posted to the API consumer as a UPNP batch. Each gateway (IGD) report is handed to the
 * executor, which runs WanInfo's advanced actions once per URL. Only cancel() releases the latch
 * early, and call()'s finally block always cancels, stops discovery and unregisters the callback,
 * leaving the latch at zero and the executor shut down.
 */
package ai.milera.sdk.discovery.discoveryhub.task

import ai.milera.sdk.api.BatchDiscoveryRequest
import ai.milera.sdk.api.DiscoveryRequestClass
import ai.milera.sdk.api.UPnpRequest
import ai.milera.sdk.api.WixiApiConsumer
import ai.milera.sdk.discovery.discoveryhub.UPnPDeviceCallback
import ai.milera.sdk.discovery.discoveryhub.UpnpDiscovery
import ai.milera.sdk.discovery.discoveryhub.WanInfo
import ai.milera.sdk.discovery.utils.SDKGlobal
import ai.milera.sdk.discovery.utils.SdkLogs
import ai.milera.sdk.provider.WixiProviders
import ai.milera.sdk.wixicore.WixiDiscovery
import ai.milera.sdk.wixicore.WixiNetworkTransport
import okhttp3.OkHttpClient
import java.util.Collections
import java.util.HashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit

/**
 * Task for managing UPnP device discovery.
 */
class UpnpTask(
    private val apiConsumer: WixiApiConsumer,
    private val discoveryCallback: WixiDiscovery.DiscoveryCallback,
    private val networkTransport: WixiNetworkTransport,
    private val executorService: ExecutorService = WixiProviders.provideThreadPool()
) : DiscoveryTask, UPnPDeviceCallback {

    /**
     * Number of device descriptions passed to apiConsumer; it is only read by toString().
     */
    private var deviceCount = 0
    private val countDownLatch = CountDownLatch(1)
    /**
     * URLs whose advanced UPnP run has started, in a synchronized set because several executor
     * threads can add to it.
     */
    private val presentationUrls = Collections.synchronizedSet(HashSet<String>())
    /**
     * Built on first use in call(); when the transport has no binary client, a default
     * OkHttpClient is used instead.
     */
    private val upnpDiscovery: UpnpDiscovery by lazy { UpnpDiscovery(getOkHttpClient(networkTransport)) }
    /**
     * Last description XML seen per URL, guarded by synchronized(this) in onDeviceDiscovered.
     */
    private val discoveredDevices = HashMap<String, String>()

    override fun call(): Boolean {
        SdkLogs.s("Tech_2", "UTask started")

        return try {
            upnpDiscovery.registerUPnPDeviceCallback(this)
            upnpDiscovery.discoverAll()

            // Give discovery up to 25 seconds
            countDownLatch.await(25, TimeUnit.SECONDS)

            // The await result is ignored, so a timeout and an early cancel() both count as
            // success.
            true
        } catch (e: InterruptedException) {
            // Being interrupted while waiting still returns true; only other exceptions make
            // call() return false.
            SdkLogs.e("Tech_2", "was interrupted", e)
            true
        } catch (e: Exception) {
            SdkLogs.e("Tech_2", "encountered exception", e)
            false
        } finally {
            SdkLogs.s("Tech_2", "UTask completed")
            // cancel() runs first, so pending advanced UPnP work is interrupted and the latch
            // drained before discovery is stopped and this callback detached.
            cancel()
            upnpDiscovery.stopDiscovery()
            upnpDiscovery.registerUPnPDeviceCallback(null)
        }
    }

    override fun cancel() {
        // shutdownNow interrupts running runAdvancedUpnp work and drops queued tasks; any
        // exception is swallowed so the latch is still released.
        try { executorService.shutdownNow() } catch (_: Exception) {}
        // The latch starts at 1, so this loop normally runs once, and a repeated cancel() finds it
        // already at 0.
        while (countDownLatch.count > 0) {
            // count down until we reach 0
            countDownLatch.countDown()
        }
    }

    override fun onDeviceDiscovered(ip: String?, url: String?, xml: String?) {
        // Reports without an IP or description XML are dropped.
        if (ip == null || xml == null) {
            return
        }

        // Deduplication needs a URL; a report with a null url skips this block and is always
        // posted.
        url?.let {
            synchronized(this) {
                val prevXml = discoveredDevices[it]
                // A known URL with identical XML is ignored, but changed XML replaces the stored
                // value and is posted again.
                if (prevXml == xml) {
                    SdkLogs.s(
                        "Tech_2",
                        "UTask onDeviceDiscovered: Ignoring duplicated data: ip=$ip urlHash=${it.hashCode()} " +
                                "dataHash=${xml.hashCode()}"
                    )
                    // ..to avoid duplicates being discovered over and over again
                    return
                }

                discoveredDevices[it] = xml
            }
        }

        SdkLogs.s(
            "Tech_2",
            "UTask onDeviceDiscovered: ip=$ip urlHash=${url.hashCode()} dataHash=${xml.hashCode()}"
        )

        // Each accepted report becomes its own single-item UPNP batch request.
        deviceCount++
        apiConsumer.batch(
            batchRequest = BatchDiscoveryRequest(
                tech2List = listOf(UPnpRequest(ip, xml)),
                requestClass = DiscoveryRequestClass.UPNP
            )
        )
    }

    override fun onIGDDiscovered(ip: String?, url: String?, make: String?, model: String?) {
        // WanInfo needs all four values, so a report missing any of them is dropped.
        if (ip == null || url == null || make == null || model == null) {
            return
        }

        // Runs on the task's executor rather than the callback thread, so cancel() can interrupt
        // it.
        executorService.submit(Runnable {
            runAdvancedUpnp(ip, url, make, model)
        })
    }

    private fun getOkHttpClient(networkTransport: WixiNetworkTransport): OkHttpClient {
        return networkTransport.binaryOkHttpClient ?: OkHttpClient()
    }

    private fun runAdvancedUpnp(ip: String, url: String, make: String, model: String) {
      if(presentationUrls.contains(url)) {
        return // ..only run once per url
      }
      presentationUrls.add(url)

      SdkLogs.s(
            "Tech_2",
            "UTask IGD discovered; running advanced for: $ip $make $model urlHash=${url.hashCode()}"
        )

        val wanInfo = WanInfo(ip, make, model, apiConsumer, discoveryCallback)
        // Records the gateway globally before running the actions, so an IGD report for a
        // different URL overwrites these values.
        SDKGlobal.IGD_FOUND = true
        SDKGlobal.GATEWAY_MAKE_FROM_IGD = make
        SDKGlobal.GATEWAY_MODEL_FROM_IGD = model
        SDKGlobal.GATEWAY_IP_FROM_IGD = ip
        wanInfo.performAdvancedUpnpActions(url)
    }

    override fun getDiscoveryClass(): List<DiscoveryRequestClass> {
        return listOf(DiscoveryRequestClass.UPNP)
    }

    override fun toString(): String {
        // latchCount is 1 while call() is waiting and 0 after cancel().
        return "UTask: latchCount=${countDownLatch.count}; deviceCount=$deviceCount"
    }
}
