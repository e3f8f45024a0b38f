package ai.milera.sdk.wixicore

import ai.milera.sdk.api.Tip
import com.google.gson.Gson
import org.json.JSONObject

/**
 * A tip from the insights, for the health session it was asked for.
 */
class WixiTip(val tip: Tip, val healthId: String?) {
    /**
     * A null healthId leaves the key out, since org.json removes a key that is put with null.
     */
    fun getWixiTipJson(): JSONObject = JSONObject(Gson().toJson(tip)).put("healthId", healthId)
}
