/*
 * Sets the router credentials on the shared GatewayInteraction, runs its login and reports success
 * or failure to the app. The report carries the gateway looked up by the router_ip cache entry,
 * which is null when that entry is missing or no gateway is stored under it. The gateway is looked
 * up once, before login, and the same object goes out on every outcome.
 */
package ai.milera.sdk.wixicore

import ai.milera.sdk.discovery.utils.SDKGlobal
import ai.milera.sdk.discovery.utils.SdkLogs
import ai.milera.sdk.gi.GatewayInteraction
import ai.milera.sdk.gi.model.RouterParameters
import ai.milera.sdk.gi.model.response.config.WixiConfigResponse
import ai.milera.sdk.gi.model.response.config.WixiConfigResponseCallback
import ai.milera.sdk.gi.utils.GILocalStorage

/**
 * The app's side of gateway interaction: logs into the identified router with given credentials.
 */
class WixiGatewayInteraction private constructor() {

    interface LoginToRouterCompletedCallback {
        fun onLoginCompleted(loginToRouterSucceeded: Boolean, updatedWixiGateway: WixiGateway?)
    }

    fun loginToRouter(username: String, password: String, callback: LoginToRouterCompletedCallback) {
        val gi = GatewayInteraction.getInstance()
        // The credentials are set before login is called, so the login runs with them.
        gi.setRouterCreds(username, password)
        val gateway = GILocalStorage.GIGlobalKeyValueCache[RouterParameters.router_ip.name]
            ?.let { SDKGlobal.getFromGatewayIpMap(it) }
        try {
            gi.login(object : WixiConfigResponseCallback {
                override fun onSuccess(wixiConfigResponse: WixiConfigResponse) = callback.onLoginCompleted(true, gateway)

                override fun onError(wixiConfigResponse: WixiConfigResponse) = callback.onLoginCompleted(false, gateway)
            })
        } catch (e: Exception) {
            // An exception thrown synchronously from login still reaches the app, as a failed
            // login.
            SdkLogs.e("GI", "encountered exception", e)
            callback.onLoginCompleted(false, gateway)
        }
    }

    companion object {
        private val instance = WixiGatewayInteraction()

        @JvmStatic
        fun getInstance(): WixiGatewayInteraction = instance
    }
}
