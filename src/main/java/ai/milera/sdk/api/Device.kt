/*
 * Holds one device record that Gson maps from JSON keys such as deviceId and deviceName onto
 * shorter property names, with each inspect entry becoming a DeviceInspectDirective.
 */
package ai.milera.sdk.api

import com.google.gson.annotations.SerializedName

/**
 * Values in params hold the operatingParameters object untyped as Any, so callers must cast them.
 */
data class Device(
    @SerializedName(value = "meta") val meta: Meta,
    @SerializedName(value = "deviceId") val id: String,
    @SerializedName(value = "deviceName") val name: String,
    @SerializedName(value = "deviceMake") val make: String,
    @SerializedName(value = "deviceModel") val model: String,
    @SerializedName(value = "deviceType") val type: String,
    @SerializedName(value = "operatingParameters") val params: Map<String, Any>,
    @SerializedName(value = "parentDeviceId") val parentId: String,
    @SerializedName(value = "inspect") val inspectDirectives: List<DeviceInspectDirective> = listOf()
)
