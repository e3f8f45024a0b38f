package ai.milera.sdk.api

import com.google.gson.annotations.SerializedName
import java.util.UUID

/**
 * A Bluetooth device found during discovery, sent as tech12 in a [BatchDiscoveryRequest].
 */
data class BluetoothRequest(
    @SerializedName("name") val name: String = "",
    @SerializedName("state") val state: String? = null,
    @SerializedName("rssi") val rssi: String? = null,
    @SerializedName("uuid") val uuid: String = UUID.randomUUID().toString(),
    @SerializedName("advertisementData") val advertisementData: List<Map<String, String>> = emptyList()
)
