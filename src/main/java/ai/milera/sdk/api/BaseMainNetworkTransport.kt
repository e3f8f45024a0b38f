/*
 * Picks a connected Android network and uses it to answer the transport's local address and
 * connectivity queries. It prefers a network carrying both VPN and WiFi transports, and otherwise
 * takes any connected network with a permitted transport. The choice is recomputed from
 * ConnectivityManager on every access, so each query sees the current network set and two
 * consecutive queries may resolve different networks. Subclasses build OkHttp clients from the
 * three builders, which share one connection pool and dispatcher. The general and binary builders
 * also bind their sockets to the chosen network when there is one.
 */
package ai.milera.sdk.api

import ai.milera.sdk.wixicore.WixiNetworkTransport

import android.annotation.SuppressLint
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build

import com.fullstory.instrumentation.InstrumentInjector

import java.net.Inet4Address
import java.net.InetAddress
import java.util.concurrent.TimeUnit

import javax.net.SocketFactory

import okhttp3.ConnectionPool
import okhttp3.Dispatcher
import okhttp3.OkHttpClient

/**
 * The lint suppression covers the ConnectivityManager queries below, which need the network-state
 * permission to be held at runtime.
 */
@SuppressLint("MissingPermission")
abstract class BaseMainNetworkTransport(
    private val connectivityManager: ConnectivityManager,
    internal val sessionManager: WixiSessionManager,
    private val connectionPool: ConnectionPool = WixiNetworkTransport.connectionPool,
    private val dispatcher: Dispatcher = WixiNetworkTransport.dispatcher,
    private val permittedTransports: Set<Int> = setOf(
        NetworkCapabilities.TRANSPORT_ETHERNET,
        NetworkCapabilities.TRANSPORT_WIFI
    )
) : WixiNetworkTransport(sessionManager) {

    /**
     * Builds a client with 15-second timeouts whose sockets are opened on the selected network if
     * one exists, and otherwise through OkHttp's default socket factory.
     */
    internal fun clientBuilder(): OkHttpClient.Builder {
        return OkHttpClient.Builder().also { InstrumentInjector.okhttp_addNetworkInterceptor(it) }
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .connectionPool(connectionPool)
            .dispatcher(dispatcher)
            .apply {
                // The qualified call picks this class's private socketFactory() rather than the
                // builder's own socketFactory setter.
                this@BaseMainNetworkTransport.socketFactory()?.let { socketFactory(it) }
            }
    }

    /**
     * Same as clientBuilder but with 30-second timeouts, for longer transfers.
     */
    internal fun binaryClientBuilder(): OkHttpClient.Builder {
        return OkHttpClient.Builder().also { InstrumentInjector.okhttp_addNetworkInterceptor(it) }
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .connectionPool(connectionPool)
            .dispatcher(dispatcher)
            .apply {
                this@BaseMainNetworkTransport.socketFactory()?.let { socketFactory(it) }
            }
    }

    /**
     * Unlike the two builders above, this one does not bind to the selected network, and it
     * applies addHeadersAndLoggerForApi with the session manager.
     */
    protected fun apiClientBuilder() = OkHttpClient.Builder().also { InstrumentInjector.okhttp_addNetworkInterceptor(it) }
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .connectionPool(connectionPool)
        .dispatcher(dispatcher)
        .addHeadersAndLoggerForApi(sessionManager)

    private fun socketFactory(): SocketFactory? = activeNetwork?.socketFactory

    override fun hasTransport(): Boolean = activeNetwork != null

    override fun getLocalIpAddress(): String =
        activeNetwork?.inetAddressForNetwork()?.hostAddress ?: ""

    /**
     * Returns the first IPv4 DNS server of the selected network, or a hardcoded IPv4 literal when
     * no network or IPv4 server is found.
     */
    override fun getLocalDnsServer() =
        activeNetwork?.dnsServerForNetwork()?.hostAddress ?: "8.8.8.8"

    /**
     * With no network or no link properties this yields a single empty string, not an empty list;
     * servers without a host address are dropped.
     */
    override fun getLocalDnsServers() =
        activeNetwork?.dnsServersForNetwork()?.mapNotNull { it.hostAddress } ?: listOf("")

    override fun getGatewayIp(): String =
        activeNetwork?.gatewayForNetwork()?.hostAddress ?: ""

    /**
     * Because && binds tighter than ||, the transport test reads (VPN and connected) or (any
     * permitted transport). For example, a connected VPN-only network passes it. The network must
     * still satisfy canReachInternet.
     */
    override fun checkWifiConnectedAndInternetAvailable(): Boolean {
        activeNetwork?.let { activeNetwork ->
            val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
            capabilities?.let { caps ->
                val hasPermittedTransport =
                    connectivityManager.getNetworkCapabilities(activeNetwork)
                        ?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true &&
                        connectivityManager.getNetworkInfo(activeNetwork)?.isConnected == true
                            || permittedTransports.map { caps.hasTransport(it) }
                        .reduce { trueAccumulator, hasTransport -> trueAccumulator || hasTransport }
                return hasPermittedTransport && caps.canReachInternet()
            }
        }
        // Reached when there is no selected network or its capabilities are null.
        return false
    }

    /**
     * @return true if this network actually has the ability to reach the Internet.
     * Requires both {@link NetworkCapabilities#NET_CAPABILITY_VALIDATED} and
     * {@link NetworkCapabilities#NET_CAPABILITY_INTERNET} capabilities so we don't
     * classify networks that have not been tested to verify Internet access (e.g. WiFi
     * networks); nor networks that cannot reach the Internet (e.g. WiFi networks that
     * are locked behind a captive portal).
     */
    private fun NetworkCapabilities.canReachInternet(): Boolean {
        // On API 23 and later, validation is also required; older releases only check the internet
        // capability.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        } else {
            hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        }
    }

    /**
     * @return a connected network carrying both VPN and WiFi transports if there is one,
     * otherwise the first connected network with a permitted transport, or null if none.
     */
    private val activeNetwork: Network?
        get() {
            // Null entries are removed before both searches.
            val networks = connectivityManager.allNetworks.filterNotNull()
            return networks.find {
                val networkInfo = connectivityManager.getNetworkInfo(it)
                networkInfo?.isConnected == true &&
                        connectivityManager.getNetworkCapabilities(it)
                            ?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true &&
                        connectivityManager.getNetworkCapabilities(it)
                            ?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
            } ?: networks.find {
                // Falls back to the first connected network with a permitted transport when no
                // VPN-plus-WiFi network is connected.
                isConnectedAndHasPermittedTransport(it)
            }
        }


    /**
     * Returns the first non-loopback IPv4 link address of the network, skipping IPv6 addresses.
     */
    private fun Network.inetAddressForNetwork() = connectivityManager.getLinkProperties(this)
        ?.linkAddresses
        ?.filterNotNull()
        ?.find { !it.address.isLoopbackAddress && it.address is Inet4Address }
        ?.address

    private fun Network.dnsServerForNetwork() = connectivityManager.getLinkProperties(this)
        ?.dnsServers
        ?.filterNotNull()
        ?.find { it is Inet4Address }

    private fun Network.dnsServersForNetwork() = connectivityManager.getLinkProperties(this)
        ?.dnsServers

    /**
     * Returns the IPv4 gateway of the first default route; routes without an IPv4 gateway are
     * ignored.
     */
    private fun Network.gatewayForNetwork(): InetAddress? {
        return connectivityManager.getLinkProperties(this)?.routes
            ?.find { it?.isDefaultRoute == true && it.gateway is Inet4Address }
            ?.gateway
    }

    /**
     * True when the network is connected and has any transport in permittedTransports. For
     * example, with the default set of Ethernet and WiFi, a cellular-only network maps to [false,
     * false], which reduces to false.
     */
    private fun isConnectedAndHasPermittedTransport(network: Network): Boolean =
        connectivityManager.getNetworkInfo(network)?.isConnected == true
                && connectivityManager.getNetworkCapabilities(network)
            ?.let { caps ->
                permittedTransports.map { caps.hasTransport(it) }.reduce { trueAccumulator, hasTransport -> trueAccumulator || hasTransport }
            } == true

}
