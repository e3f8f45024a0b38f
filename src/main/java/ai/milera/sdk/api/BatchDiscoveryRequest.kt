/*
 * Collects every kind of scan result into one object that Gson turns into a single JSON body, with
 * each list under its own tech or healthtech key. Every list defaults to null, so a caller fills
 * only the kinds it has, and with Gson's default settings null lists are left out of the output.
 * The request class stays in memory but is not written to the JSON.
 */
package ai.milera.sdk.api

import com.google.gson.annotations.SerializedName
import kotlin.jvm.Transient

/**
 * Batch Discovery Request.
 * Sends all scan data organized by technology type.
 */
data class BatchDiscoveryRequest(
    @SerializedName("tech1") val tech1List: List<PingRequest>? = null,
    @SerializedName("tech2") val tech2List: List<UPnpRequest>? = null,
    @SerializedName("tech3") val tech3List: List<BonjourRequest>? = null,
    @SerializedName("tech4") val tech4List: List<NetbiosRequest>? = null,
    @SerializedName("tech5") val tech5List: List<LlmnrRequest>? = null,
    @SerializedName("tech6") val tech6List: List<LocalClientRequest>? = null,
    @SerializedName("tech7") val tech7List: List<RouterRequest>? = null,
    @SerializedName("tech8") val tech8List: List<WanInfoRequest>? = null,
    @SerializedName("tech9") val tech9List: List<ReverseDnsRequest>? = null,
    @SerializedName("tech11") val tech11List: List<InspectRequest>? = null,
    @SerializedName("tech12") val tech12List: List<BluetoothRequest>? = null,
    @SerializedName("healthtech1") val healthTech1List: List<NetworkSpeedRequest>? = null,
    @SerializedName("healthtech2") val healthTech2List: List<TcpConnectionRequest>? = null,
    @SerializedName("healthtech3") val healthTech3List: List<DnsLatencyRequest>? = null,
    @SerializedName("healthtech4") val healthTech4List: List<IspInfoRequest>? = null,
    @SerializedName("healthtech5") val healthTech5List: List<NetworkSpeedRequest>? = null,
    @Transient val requestClass: DiscoveryRequestClass
) : DiscoveryRequestType {
    /**
     * Gson skips transient fields by default, so this override is how code holding any
     * DiscoveryRequestType learns the batch's kind without it appearing in the body.
     */
    override fun requestClass(): DiscoveryRequestClass = requestClass
}
