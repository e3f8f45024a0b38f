package ai.milera.sdk.wixicore

import ai.milera.sdk.api.Health
import com.google.gson.Gson
import org.json.JSONObject

/**
 * The health insight of one health session.
 */
class WixiHealthItem(val health: Health) {
    /**
     * Gson's JSON of the health object, reparsed as a JSONObject on each call.
     */
    fun getWixiHealthItemJson(): JSONObject = JSONObject(Gson().toJson(health))
}
