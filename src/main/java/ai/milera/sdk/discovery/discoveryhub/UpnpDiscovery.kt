/*
 * Finds UPnP devices with an SSDP search for all service types, then fetches each responder's
 * description document over HTTP and passes it to the registered UPnPDeviceCallback. Each
 * discovered service leads to at most one onDeviceDiscovered call, carrying the document text on
 * success or an empty string on failure. Documents that mention InternetGatewayDevice also trigger
 * onIGDDiscovered, with manufacturer and model taken from the XML by regex. The HTTP results
 * arrive on OkHttp's callback threads, so the callbacks run there.
 */
package ai.milera.sdk.discovery.discoveryhub

import ai.milera.sdk.discovery.utils.SdkLogs
import io.resourcepool.ssdp.client.SsdpClient
import io.resourcepool.ssdp.model.DiscoveryListener
import io.resourcepool.ssdp.model.DiscoveryOptions
import io.resourcepool.ssdp.model.SsdpRequest
import io.resourcepool.ssdp.model.SsdpService
import io.resourcepool.ssdp.model.SsdpServiceAnnouncement
import java.io.IOException
import java.net.InetAddress
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import kotlin.text.Regex
import kotlin.text.RegexOption

internal class UpnpDiscovery(private val httpClient: OkHttpClient = OkHttpClient()) {

    /**
     * Created on first use, so calling stopDiscovery before discoverAll creates a client just to
     * stop it.
     */
    private val ssdpClient: SsdpClient by lazy {
        SsdpClient.create()
    }

    /**
     * Read when each result arrives, so a null callback drops results and a later registration
     * affects requests still in flight.
     */
    private var callback: UPnPDeviceCallback? = null

    fun registerUPnPDeviceCallback(callback: UPnPDeviceCallback?) {
        this.callback = callback
    }

    fun stopDiscovery() = ssdpClient.stopDiscovery()

    @SuppressWarnings("MagicNumber")
    fun discoverAll() {
        val discoveryOptions = DiscoveryOptions.builder()
            .maxWaitTimeSeconds(5)
            .intervalBetweenRequests(6000)
            .build()
        val ssdpRequest = SsdpRequest.builder()
            .serviceType("ssdp:all")
            .discoveryOptions(discoveryOptions)
            .build()
        ssdpClient.discoverServices(ssdpRequest, object : DiscoveryListener {
            override fun onServiceDiscovered(service: SsdpService) {
                try {
                    // Request.Builder.url throws for a location that is not an http or https URL;
                    // the catch below reports this as a failure.
                    val request = Request.Builder().url(service.location).build()
                    httpClient.newCall(request).enqueue(object : Callback {
                        override fun onFailure(call: Call, e: IOException) {
                            handleFailureLoadingServiceInfo(service, e)
                        }

                        override fun onResponse(call: Call, response: Response) {
                            // A non-success status is reported as a failure and the body is not
                            // read, so the callback fires once for one service.
                            if (!response.isSuccessful) {
                                response.close()
                                handleFailureLoadingServiceInfo(service)
                                return
                            }
                            // string() reads and closes the body; a null body leads to no callback
                            // at all.
                            response.body?.string()?.let {
                                val deviceIp = ipToString(service.remoteIp)
                                callback?.onDeviceDiscovered(deviceIp, service.location, it)
                                // Runs after the raw document has been passed on, so an IGD gets
                                // both calls.
                                processXmlAsInternetGatewayDevice(deviceIp, service.location, it)
                            }
                        }
                    })
                } catch (e: Exception) {
                    handleFailureLoadingServiceInfo(service, e)
                }
            }

            // Search failures are only logged; the callback is not told.
            override fun onFailed(e: Exception?) {
                SdkLogs.e("Tech_2", "Failure discovering UPnP services", e)
            }

            // Unsolicited announcements are ignored; only search responses are handled.
            override fun onServiceAnnouncement(announcement: SsdpServiceAnnouncement) = Unit

        })
    }

    /**
     * The empty string is how the callback learns that the document could not be loaded.
     */
    private fun handleFailureLoadingServiceInfo(service: SsdpService, e: Exception? = null) {
        SdkLogs.e("Tech_2", "Failure loading service info from UPnP device at ${service.location}", e)
        callback?.onDeviceDiscovered(ipToString(service.remoteIp), service.location, "")
    }

    companion object {
        private fun ipToString(ip: InetAddress): String {
            val text = ip.toString()
            // InetAddress.toString() puts a "/" before the address literal; drop the first character.
            return text.substring(1)
        }

        /**
         * Matches the word anywhere in the document, ignoring case.
         */
        private val internetGatewayType = Regex("InternetGatewayDevice", RegexOption.IGNORE_CASE)
        private val findManufacturer =
            Regex("<manufacturer>([^<]*)</manufacturer>", RegexOption.IGNORE_CASE)
        private val findModel =
            Regex("<modelName>([^<]*)</modelName>", RegexOption.IGNORE_CASE)
    }

    private fun processXmlAsInternetGatewayDevice(ip: String, url: String, xml: String) {
        // If we don't see some words in the xml, it's not a match.
        if (!xml.contains(internetGatewayType)) return
        // A missing tag becomes null in the IGD callback.
        val manufacturer = findManufacturer.find(xml)?.groupValues?.get(1)
        val model = findModel.find(xml)?.groupValues?.get(1)
        callback?.onIGDDiscovered(ip, url, manufacturer, model)
    }

}
