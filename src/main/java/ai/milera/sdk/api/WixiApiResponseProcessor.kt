/*
 * Runs blocking insights and geoip requests with the ids and token held by WixiSessionManager, and
 * turns the replies into model objects. Each process method builds its call and executes it
 * synchronously on the calling thread. A non-2xx reply goes to errorHandler with
 * WixiCategory.Generic. A missing id, empty body or thrown exception gives null rather than an
 * exception. In the insights replies, each resource's itemJson string is parsed on its own with
 * the shared Gson instance, so a malformed item is logged and dropped while the rest are still
 * returned.
 */
package ai.milera.sdk.api

import ai.milera.sdk.discovery.utils.SdkLogs
import ai.milera.sdk.wixicore.WixiCategory
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import retrofit2.Response

internal class WixiApiResponseProcessor {

    internal companion object {

        private const val TAG = "ApiResponseProcessor"
        private const val DEVICES_TAG = "Tech_11"
        /**
         * One Gson instance is shared by every process method and is used only to parse the
         * itemJson strings.
         */
        private val gson: Gson = GsonBuilder()
            .serializeNulls()
            .create()

        /**
         * Returns null without any request when discoverId is unset. The directive handler
         * receives each parsed device's id and inspectDirectives in the order the resources
         * arrive.
         */
        internal fun processDevices(
            sessionManager: WixiSessionManager,
            api: WixiApi,
            errorHandler: (Response<*>, WixiCategory) -> Unit,
            directiveHandler: (String, List<DeviceInspectDirective>) -> Unit
        ): List<Device>? {
            val id = sessionManager.discoverId ?: run {
                SdkLogs.e(DEVICES_TAG, "getDevices() - no discoverId")
                return null
            }
            val partnerPlatformId = sessionManager.partnerInfo.partnerPlatformId
            // A missing JWT is sent as an empty X-WXAppToken header rather than stopping the
            // request.
            val appToken = sessionManager.jwtToken ?: ""
            val call = api.insights(id, partnerPlatformId, appToken, InsightsItemType.Device)
            try {
                val response = call.execute()

                // The caller cannot tell this null from the one for a missing id, so errorHandler
                // is the only signal that the server refused the request.
                if (!response.isSuccessful) {
                    errorHandler(response, WixiCategory.Generic)
                    return null
                }
                val responseBody = response.body() ?: return null
                // Only resources whose itemKey.itemType equals the enum constant name, such as
                // "Device", are kept, and other item types in the same reply are ignored.
                return responseBody.resources.filter {
                    it.itemKey.itemType == InsightsItemType.Device.name
                }.mapNotNull {
                    try {
                        val device = gson.fromJson(it.itemJson, Device::class.java)
                        // a failing directive handler still keeps the parsed device
                        try {
                            directiveHandler(device.id, device.inspectDirectives)
                        } catch (e: Exception) {
                            SdkLogs.e(DEVICES_TAG, "encountered exception", e)
                        }
                        device
                    } catch (e: Exception) {
                        SdkLogs.e(DEVICES_TAG, "encountered exception", e)
                        null
                    }
                }.toList()
            } catch (e: Exception) {
                SdkLogs.e(DEVICES_TAG, "encountered exception", e)
            }
            return null
        }

        /**
         * This follows the same flow as processDevices but keys on healthId and calls no directive
         * handler.
         */
        internal fun processHealth(
            sessionManager: WixiSessionManager,
            api: WixiApi,
            errorHandler: (Response<*>, WixiCategory) -> Unit
        ): List<Health>? {
            val id = sessionManager.healthId ?: run {
                SdkLogs.e(TAG, "getHealth() - no healthId")
                return null
            }
            val partnerPlatformId = sessionManager.partnerInfo.partnerPlatformId
            val appToken = sessionManager.jwtToken ?: ""
            val call = api.insights(id, partnerPlatformId, appToken, InsightsItemType.Health)

            try {
                val response = call.execute()

                if (!response.isSuccessful) {
                    errorHandler(response, WixiCategory.Generic)
                    return null
                }
                val responseBody = response.body() ?: return null
                return responseBody.resources.filter {
                    it.itemKey.itemType == InsightsItemType.Health.name
                }.map {
                    try {
                        gson.fromJson(it.itemJson, Health::class.java)
                    } catch (e: Exception) {
                        SdkLogs.e(TAG, "encountered exception", e)
                        null
                    }
                }.filterNotNull().toList()
            } catch (e: Exception) {
                SdkLogs.e(TAG, "encountered exception", e)
            }
            return null
        }

        /**
         * Unlike the other insights calls, this one never returns early for missing ids and always
         * sends a combined "healthId:discoverId" header.
         */
        internal fun processTips(
            sessionManager: WixiSessionManager,
            api: WixiApi,
            errorHandler: (Response<*>, WixiCategory) -> Unit
        ): List<Tip>? {
            // discoverId falls back to advancedDiscoveryId and then to "". For example, healthId
            // "h1" with only advancedDiscoveryId "a2" set gives "h1:a2", and with no ids at all
            // the header is ":".
            val discoverId = sessionManager.discoverId ?: sessionManager.advancedDiscoveryId ?: ""
            val healthId = sessionManager.healthId ?: ""
            val id = "$healthId:$discoverId"

            val partnerPlatformId = sessionManager.partnerInfo.partnerPlatformId
            val appToken = sessionManager.jwtToken ?: ""
            val call = api.insights(id, partnerPlatformId, appToken, InsightsItemType.Tip)

            try {
                val response = call.execute()

                if (!response.isSuccessful) {
                    errorHandler(response, WixiCategory.Generic)
                    return null
                }
                val responseBody = response.body() ?: return null
                return responseBody.resources.filter {
                    it.itemKey.itemType == InsightsItemType.Tip.name
                }.map {
                    try {
                        gson.fromJson(it.itemJson, Tip::class.java)
                    } catch (e: Exception) {
                        SdkLogs.e(TAG, "encountered exception", e)
                        null
                    }
                }.filterNotNull().toList()
            } catch (e: Exception) {
                SdkLogs.e(TAG, "encountered exception", e)
            }
            return null
        }

        /**
         * No discover or health id is needed. The result is the response field of the body, or
         * null on any failure.
         */
        internal fun processGeoIp(
            sessionManager: WixiSessionManager,
            api: WixiApi,
            dnsResolver: String,
            errorHandler: (Response<*>, WixiCategory) -> Unit
        ): GeoIpResponse? {
            var result: GeoIpResponse? = null
            try {
                val partnerPlatformId = sessionManager.partnerInfo.partnerPlatformId
                val appToken = sessionManager.jwtToken ?: ""
                val call = api.geoip(partnerPlatformId, appToken, dnsResolver)
                val response = call.execute()
                if (!response.isSuccessful) {
                    errorHandler(response, WixiCategory.Generic)
                    return null
                }
                val responseBody = response.body() ?: return null
                // result can still be null here if the body carries no response.
                result = responseBody.response
            } catch (e: Exception) {
                SdkLogs.e(TAG, "encountered exception", e)
            }
            return result
        }
    }
}
