/*
 * Measures TCP connect times to port 80 for each configured site and posts them per site. check
 * loads the TCP settings from the JSON configuration and, unless cancelled, hands the sites to a
 * fresh thread pool with one task per site. Each task resolves an address, takes numSamples timed
 * connects, drops failed attempts and posts the remaining times as a single-entry batch.
 * cancelTask sets a flag that the sampling loop and each connect check, and stops the pool if it
 * is still held.
 */
package ai.milera.sdk.discovery.healthhub

import ai.milera.sdk.api.BatchDiscoveryRequest
import ai.milera.sdk.api.DiscoveryRequestClass
import ai.milera.sdk.api.SiteDescription
import ai.milera.sdk.api.TcpConnectionConfig
import ai.milera.sdk.api.TcpConnectionRequest
import ai.milera.sdk.api.TestConfiguration
import ai.milera.sdk.api.WixiApiConsumer
import ai.milera.sdk.discovery.utils.SdkLogs
import ai.milera.sdk.provider.WixiProviders
import ai.milera.sdk.utils.JsonLoader
import ai.milera.sdk.wixicore.WixiNetworkTransport

import android.content.Context

import java.io.IOException
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketAddress
import java.net.UnknownHostException

import java.util.concurrent.ExecutorService

class TcpConnectionTimeCheck(
    context: Context,
    private val testConfig: TestConfiguration,
    private val apiConsumer: WixiApiConsumer,
    networkTransport: WixiNetworkTransport,
    callback: HealthCheckListener
) :
    HealthCheck<TcpConnectionRequest>(context, networkTransport, callback) {

    /**
     * Checked before the run starts, between samples and after each connect; nothing here clears
     * it, so once set a later check on the same instance posts nothing.
     */
    var cancelOverride = false
    /**
     * Held only while site tasks are being submitted and set back to null right after shutdown, so
     * a later cancelTask can only stop running tasks through cancelOverride.
     */
    private var executorService: ExecutorService? = null

    override val description: String
        get() = "Health_Tech_2"

    fun cancelTask() {
        cancelOverride = true
        executorService?.run {
            if (!this.isShutdown) {
                shutdownNow()
            }
        }
    }

    @Throws(IOException::class)
    override fun check() {
        // The settings come from JsonLoader and the context, not from the testConfig passed to the
        // constructor.
        val config: TestConfiguration = JsonLoader.loadTestConfiguration(context)
        val tcpConnectionConfig: TcpConnectionConfig = config.tcpConnectionConfig

        SdkLogs.s("Health_Tech_2", "started")

        if (!cancelOverride)
            postConnectionTimes(tcpConnectionConfig)
    }

    /**
     * Called from pool threads, so several sites may post at the same time, each as its own batch
     * holding one request.
     */
    override fun postData(data: TcpConnectionRequest) {
        apiConsumer.batch(
            BatchDiscoveryRequest(
                healthTech2List = listOf(data),
                requestClass = DiscoveryRequestClass.TCPCONNECTIONTIME
            )
        )
        publishUpdate("Health_Tech_2 Posted: $data")
    }

    private fun postConnectionTimes(config: TcpConnectionConfig) {
        val siteDescriptions = config.sitesDescription
        val resolveDnsNames = config.resolveDnsName
        val numSamples = config.numSamples
        postConnectionTimes(siteDescriptions, resolveDnsNames, numSamples)
    }

    private fun postConnectionTimes(
        sites: List<SiteDescription>,
        resolveDnsNames: Boolean,
        numSamples: Int
    ) {
        // shutdown lets already submitted tasks run to the end and does not wait for them, so
        // "completed" means all sites were handed off, not that the measurements are done.
        executorService = WixiProviders.provideThreadPool()
        for (site in sites) {
            executorService?.execute {
                val times = getConnectionTimes(site, resolveDnsNames, numSamples)
                val request = TcpConnectionRequest(site.hostname, times)
                postData(request)
            }
        }
        executorService?.run {
            if (!this.isShutdown) {
                this.shutdown()
            }
        }
        executorService = null
        if (!cancelOverride) {
            SdkLogs.s("Health_Tech_2", "completed")
        }
    }


    private fun getConnectionTimes(
        site: SiteDescription, resolveDnsNames: Boolean =
            false, numSamples: Int = 1
    ): List<Float> {
        // Prefer resolving the hostName before opening a socket
        val connectionTimes: MutableList<Float> = ArrayList()
        val hostname: String = site.hostname
        val socket: InetSocketAddress
        // Both branches do a DNS lookup; a failed lookup falls back to an unresolved address, so
        // every connect fails and the site is still posted with an empty list.
        if (resolveDnsNames) {
            // With DNS resolution on, a lookup failure builds an unresolved address, so the
            // connect attempts fail and the site is still posted.
            socket = try {
                val addr: InetAddress = InetAddress.getByName(hostname) // a DNS Query
                InetSocketAddress(addr, 80)
            } catch (e: UnknownHostException) {
                SdkLogs.s("Health_Tech_2", "getByName api failed for " + e.message)
                InetSocketAddress(hostname, 80)
            }
        } else {
            socket = try {
                // When resolveIpv4 finds no IPv4 address it returns the hostname, and getByName
                // then resolves it again, possibly to an IPv6 address.
                InetSocketAddress(InetAddress.getByName(resolveIpv4(hostname)), 80)
            } catch (e: UnknownHostException) {
                SdkLogs.s("Health_Tech_2", "getAllByName api failed for " + e.message)
                // cannot be resolved => Connect with the hostname
                InetSocketAddress(hostname, 80)
            }
        }
        // Failed attempts return -1 and are left out, so numSamples = 3 with one timeout gives two
        // times, and numSamples = 0 gives an empty list.
        for (i in 0 until numSamples) {
            if (cancelOverride) {
                break
            }
            val time: Float = getConnectionTime(socket)
            if (time >= 0)
                connectionTimes.add(time)
        }
        log("Site=" + site.description + " ConnectionTimes=" + connectionTimes)
        return connectionTimes
    }

    @Throws(UnknownHostException::class)
    private fun resolveIpv4(hostname: String): String {
        /*Use getAllByName method to retrieve the addresses for the host specified by the name
        and return the first IPv4 one.*/
        val addrs: Array<InetAddress> = InetAddress.getAllByName(hostname)
        for (ad in addrs) {
            // The argument is already an address literal, so getByName only parses it, and the
            // is-check picks the first IPv4 entry.
            val add: InetAddress = InetAddress.getByName(ad.hostAddress)
            if (add is Inet4Address) {
                return add.getHostAddress()
            }
        }
        // IPv6 not supported: fallback to the hostname
        return hostname
    }

    /**
     * Returns the connect time in milliseconds, or -1 on timeout, error or cancellation; the
     * socket is closed in every case.
     */
    private fun getConnectionTime(socketAddress: SocketAddress, timeoutMillis: Int = 500): Float {
        var result = -1f
        val socket = Socket()
        try {
            val oldTime: Long = System.nanoTime()
            socket.connect(socketAddress, timeoutMillis)
            // A connect that completes after cancellation is counted as a failure, so it does not
            // add a sample.
            if (!cancelOverride && socket.isConnected) {
                val newTime: Long = System.nanoTime()
                // The nanoTime difference is divided by one million, so 12,500,000 ns becomes 12.5
                // ms.
                result = (newTime - oldTime) / 1e6f

            } else {
                log("Could not connect to socket $socketAddress")
            }
        } catch (e: Exception) {
            log("Error opening socket " + socketAddress + " => " + e.message)
        } finally {
            try {
                socket.close()
            } catch (e: Exception) {
                log("Error closing socket " + socketAddress + " => " + e.message)
            }
        }

        log("Socket=" + socketAddress + " ConnectionTime=" + result)
        return result
    }
}
