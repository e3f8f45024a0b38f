package ai.milera.sdk.wixicore

import ai.milera.sdk.api.Device
import com.google.gson.Gson
import org.json.JSONObject

/**
 * A device found by discovery; its JSON carries the insight's own keys.
 */
class WixiDevice(val device: Device) {
    /**
     * Serialized by Gson, then reparsed as a new JSONObject on each call.
     */
    fun getWixiDeviceJson(): JSONObject = JSONObject(Gson().toJson(device))
}
