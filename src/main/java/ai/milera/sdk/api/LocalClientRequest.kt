/*
 * Describes the local client device and its Wi-Fi link as a discovery request, with each property
 * serialized by Gson under the key in its annotation.
 */
package ai.milera.sdk.api

import com.google.gson.annotations.SerializedName

/**
 * Only name and appProperties may be null; every Wi-Fi value, including the 5 GHz flags and the
 * frequency, is a String, and wifiFrequency is written under the key frequency.
 */
data class LocalClientRequest(
    @SerializedName("name")
    val name: String?,
    @SerializedName("ip")
    val ip: String,
    @SerializedName("osVersion")
    val osVersion: String,
    @SerializedName("operatingSystem")
    val operatingSystem: String,
    @SerializedName("ssid")
    val ssid: String,
    @SerializedName("signalStrength")
    val signalStrength: String,
    @SerializedName("bssid")
    val bssid: String,
    @SerializedName("frequency")
    val wifiFrequency: String,
    @SerializedName("using5GHz")
    val using5GHz: String,
    @SerializedName("supports5GHz")
    val supports5GHz: String,
    @SerializedName("make")
    val make: String,
    @SerializedName("model")
    val model: String,
    @SerializedName("clientInfo")
    val clientInfo: String,
    @SerializedName("localIp")
    val localIp: String,
    @SerializedName("appProperties")
    val appProperties: String?


) : DiscoveryRequestType {

    override fun requestClass(): DiscoveryRequestClass {
        return DiscoveryRequestClass.LOCALCLIENT
    }
}
