/*
 * Carries one host's measured TCP connection times as a discovery request, read from the JSON key
 * tcpConnectionTimes.
 */
package ai.milera.sdk.api

import com.google.gson.annotations.SerializedName

data class TcpConnectionRequest(
        @SerializedName("host")
        val host: String,

    @SerializedName("tcpConnectionTimes")
    val connectionTimes: List<Float>) : DiscoveryRequestType {
    /**
     * Constant tag that identifies this request type.
     */
    override fun requestClass(): DiscoveryRequestClass {
        return DiscoveryRequestClass.TCPCONNECTIONTIME
    }
}
