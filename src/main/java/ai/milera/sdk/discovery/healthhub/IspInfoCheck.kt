/*
 * Resolves the configured resolver host name, asks the API for geo-IP data on that address, and
 * from the result picks the DNS server that later latency tests will use. When a response arrives,
 * check rebuilds dnsLatencyConfig, keeps an adjusted copy of the response in ispGeoIpResponse,
 * reports the venue id through the callback and posts the copy as JSON via postData. When no
 * response arrives, only dnsLatencyConfig is rebuilt, with the local server appended. Both public
 * fields change only inside check, so read them after it returns.
 */
package ai.milera.sdk.discovery.healthhub

import ai.milera.sdk.api.BatchDiscoveryRequest
import ai.milera.sdk.api.DiscoveryRequestClass
import ai.milera.sdk.api.DnsLatencyConfig
import ai.milera.sdk.api.GeoIpResponse
import ai.milera.sdk.api.IspInfoRequest
import ai.milera.sdk.api.TestConfiguration
import ai.milera.sdk.api.WixiApiConsumer
import ai.milera.sdk.discovery.utils.SdkLogs
import ai.milera.sdk.wixicore.VenueIdStatus
import ai.milera.sdk.wixicore.WixiHealthCheck
import ai.milera.sdk.wixicore.WixiNetworkTransport
import ai.milera.sdk.wixicore.WixiVenueId

import android.content.Context

import com.google.gson.Gson

import java.net.InetAddress
import java.net.UnknownHostException
import java.util.LinkedList

class IspInfoCheck(
    context: Context,
    private val apiConsumer: WixiApiConsumer,
    networkTransport: WixiNetworkTransport,
    private val testConfig: TestConfiguration,
    listener: HealthCheckListener,
    private val venueIdCallback: WixiHealthCheck.WixiVenueIdCallback
) : HealthCheck<IspInfoRequest>(
    context, networkTransport, listener
) {
    /**
     * Holds the configured value until check runs; check then replaces it with a new instance
     * rather than changing the configuration's object.
     */
    var dnsLatencyConfig: DnsLatencyConfig = testConfig.dnsLatencyConfig
    /**
     * Stays null until a lookup succeeds, and keeps its previous value when a later lookup returns
     * null.
     */
    var ispGeoIpResponse: GeoIpResponse? = null

    @Throws(UnknownHostException::class)
    override fun check() {
        SdkLogs.s("Health_Tech_4", "started")
        SdkLogs.s("Health_Tech_6", "started")
        // An unresolvable name throws UnknownHostException out of check, before the "completed"
        // logs and before either field is touched.
        val nameRequestAddress = InetAddress.getByName(testConfig.isp.dnsResolverName).hostAddress
        val geoIpResponse = apiConsumer.getGeoIp(nameRequestAddress)
        if (geoIpResponse != null) {

            val localDnsServer = networkTransport.getLocalDnsServer()

            val anycastDnsServer: String? = geoIpResponse.dnsServer
            // An empty anycast address counts as missing: with configured servers [A, B], an
            // anycast value of "" gives [A, B, local], and "X" gives [A, B, X].
            val dnsServer = if (anycastDnsServer != null) {
                log(
                    "Found anycast IP address $anycastDnsServer" +
                            " for provider ${geoIpResponse.dnsProvider}"
                )
                when {
                    anycastDnsServer.isEmpty() -> localDnsServer
                    else -> anycastDnsServer
                }
            } else {
                localDnsServer
            }

            val dnsServerList: LinkedList<String> = LinkedList()
            if (testConfig.dnsLatencyConfig.dnsServers != null) {
                dnsServerList.addAll(testConfig.dnsLatencyConfig.dnsServers)
            }
            // The chosen server always goes last, after any configured servers.
            dnsServerList.add(dnsServer)
            dnsLatencyConfig = DnsLatencyConfig(
                testConfig.dnsLatencyConfig.active,
                testConfig.dnsLatencyConfig.timeout,
                testConfig.dnsLatencyConfig.numSamples,
                testConfig.dnsLatencyConfig.sitesDescription,
                dnsServerList
            )
            // Differs from the API response only in dnsServer, which holds the chosen server
            // rather than the raw anycast value.
            ispGeoIpResponse = GeoIpResponse(
                dnsServer = dnsServer,
                extIp = geoIpResponse.extIp,
                venueId = geoIpResponse.venueId,
                dnsProvider = geoIpResponse.dnsProvider,
                dnsInfo = geoIpResponse.dnsInfo,
                ispInfo = geoIpResponse.ispInfo
            )
            // The venue id is reported before serialising and posting, so a failure in that step
            // does not stop the callback.
            venueIdCallback.onFetchVenueId(
                WixiVenueId(
                    venueIdStatus = VenueIdStatus.SUCCESS,
                    venueId = geoIpResponse.venueId
                )
            )
            // Errors from JSON conversion or the batch call are logged and swallowed, so check
            // still finishes normally.
            try {
                val jsonVal = Gson().toJson(ispGeoIpResponse)
                postData(IspInfoRequest(jsonVal))
            } catch (e: Exception) {
                SdkLogs.e("Health_Tech_4", "encountered exception, input = $geoIpResponse", e)
            }
        } else {
            val localDnsServer = networkTransport.getLocalDnsServer()
            // With no geo-IP data the list is the configured servers (none if null) followed by
            // the local server only.
            val dnsServerList = LinkedList(testConfig.dnsLatencyConfig.dnsServers ?: emptyList())
            dnsServerList.add(localDnsServer)
            dnsLatencyConfig = DnsLatencyConfig(
                testConfig.dnsLatencyConfig.active,
                testConfig.dnsLatencyConfig.timeout,
                testConfig.dnsLatencyConfig.numSamples,
                testConfig.dnsLatencyConfig.sitesDescription,
                dnsServerList
            )
        }
        SdkLogs.s("Health_Tech_4", "completed")
        SdkLogs.s("Health_Tech_6", "completed")
    }


    /**
     * Sends a batch holding just this one request; the logged ISP and DNS info come from
     * ispGeoIpResponse, which check sets before calling here.
     */
    override fun postData(data: IspInfoRequest) {
        val batchRequest = BatchDiscoveryRequest(
            healthTech4List = listOf(data),
            requestClass = DiscoveryRequestClass.ISPINFO
        )
        apiConsumer.batch(batchRequest)
        publishUpdate("Posted Health_Tech_4: $data")
        SdkLogs.i("Health_Tech_4", "info:${ispGeoIpResponse?.ispInfo}")
        SdkLogs.i("Health_Tech_6", "info:${ispGeoIpResponse?.dnsInfo}")
    }

    fun logExternal(message: String) = log(message)

    override val description: String
        get() = "Health_Tech_4"
}
