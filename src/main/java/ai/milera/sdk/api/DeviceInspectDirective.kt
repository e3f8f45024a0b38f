/*
 * Carries the method, protocolType, url, responseCode and responseType fields of one entry in a
 * Device's inspect list.
 */
package ai.milera.sdk.api

import com.google.gson.annotations.SerializedName

data class DeviceInspectDirective(
    @SerializedName(value = "method") val method: String,
    @SerializedName(value = "protocolType") val protocolType: String,
    @SerializedName(value = "responseCode") val responseCode: Int,
    @SerializedName(value = "responseType") val responseType: String,
    @SerializedName(value = "url") val url: String
)
