package ai.milera.sdk.wixicore

import ai.milera.sdk.api.WixiSessionManager

import okhttp3.ConnectionPool
import okhttp3.Dispatcher
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The network the SDK works on: its addresses, reachability and the HTTP clients for the LAN and
 * the cloud API.
 */
abstract class WixiNetworkTransport(val wixiSessionManager: WixiSessionManager) {

    companion object {
        val connectionPool = ConnectionPool()
        val dispatcher = Dispatcher()
    }

    abstract fun hasTransport(): Boolean
    abstract fun getLocalIpAddress(): String
    abstract fun getLocalDnsServer(): String
    abstract fun getLocalDnsServers(): List<String>
    abstract fun getGatewayIp(): String
    abstract fun checkWifiConnectedAndInternetAvailable(): Boolean
    abstract val okHttpClient: OkHttpClient
    abstract val binaryOkHttpClient: OkHttpClient?
    abstract val apiOkHttpClient: OkHttpClient

    fun hasNoTransport() = !hasTransport()

    fun isInternetReachable() = checkWifiConnectedAndInternetAvailable()

    fun isInternetUnreachable() = !isInternetReachable()

    /** GET on the LAN; null when the request fails. */
    fun makeStringGetRequest(url: String): String? = try {
        okHttpClient.newCall(Request.Builder().url(url).build()).execute().use { it.body?.string() }
    } catch (e: Exception) {
        null
    }

    /** GET on the LAN; an empty array when the request fails. */
    fun makeBinaryGetRequest(url: String): ByteArray = try {
        (binaryOkHttpClient ?: okHttpClient).newCall(Request.Builder().url(url).build()).execute()
            .use { it.body?.bytes() } ?: ByteArray(0)
    } catch (e: Exception) {
        ByteArray(0)
    }
}
