/*
 * Runs the gateway's advanced discovery, folds the named responses into one JSON object, and
 * submits that object as a router batch request with gateway details read from a shared cache.
 * initiateAdvancedDiscovery hands a callback to GatewayInteraction. On success the responses are
 * serialised, wrapped by prepareAdvanceDiscoveryPayload and passed to the API consumer, and then
 * the PublishUpdate listener is told true. Error callbacks and exceptions thrown while starting
 * report false instead. cancelAdvancedDiscovery sets a volatile flag that the success callback
 * checks before each response.
 */
package ai.milera.sdk.discovery.discoveryhub

import ai.milera.sdk.api.BatchDiscoveryRequest
import ai.milera.sdk.api.DiscoveryRequestClass
import ai.milera.sdk.api.RouterRequest
import ai.milera.sdk.api.WixiApiConsumer
import ai.milera.sdk.discovery.utils.SdkLogs
import ai.milera.sdk.gi.GatewayInteraction
import ai.milera.sdk.gi.model.RouterParameters
import ai.milera.sdk.gi.model.response.advanced_discovery.WixiADResponse
import ai.milera.sdk.gi.model.response.advanced_discovery.WixiADResponseCallback
import ai.milera.sdk.gi.utils.GILocalStorage

import android.content.Context

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject

class AdvancedRouterDiscovery(private val apiConsumer: WixiApiConsumer, private val publishUpdateCallback: PublishUpdate, private val context: Context) {

    private val gson:Gson = GsonBuilder().disableHtmlEscaping().create()

    interface PublishUpdate {
        fun onCompleteAdvancedRouterDiscovery(completed: Boolean)
    }

    /**
     * Volatile so that a cancel from another thread is seen by the callback thread; nothing in
     * this class ever resets it to false.
     */
    @Volatile private var isCancelled: Boolean = false

    fun initiateAdvancedDiscovery() {
        SdkLogs.s("Tech_7", "initiated AD")
        try {
            // Passing null as the first argument and relying on the callback; onError logs
            // and notifies publishUpdateCallback that discovery did not complete.
            GatewayInteraction.getInstance().executeAdvancedDiscoveryUrls(null,object : WixiADResponseCallback {
                override fun onSuccess(wixiResponses: List<WixiADResponse>) {
                    SdkLogs.s("Tech_7", "executeADUrls onSuccess: size=" + wixiResponses.size)
                    val map = JsonObject()
                    for (r in wixiResponses) {
                        if(isCancelled){
                            // A cancel seen mid-loop returns without sending a request and without
                            // notifying the listener.
                            return;
                        }
                        // Responses without a name are dropped, and a repeated name overwrites the
                        // earlier value, since addProperty replaces an existing member.
                        if (r.urlName!=null) {
                            map.addProperty(r.urlName, r.responseText)
                        }
                    }
                    // For example, responses named a and b with texts x and y serialise to
                    // {"a":"x","b":"y"}.
                    val stringifyPayload = gson.toJson(map)
                    SdkLogs.s("Tech_7", "executeADUrls onSuccess: AD payload size=" + stringifyPayload.length)
                    apiConsumer.batch(BatchDiscoveryRequest(tech7List = listOf(prepareAdvanceDiscoveryPayload(stringifyPayload)),
                        requestClass = DiscoveryRequestClass.ROUTER))
                    // True is reported as soon as batch has been called, whatever batch then does
                    // with the request.
                    publishUpdateCallback.onCompleteAdvancedRouterDiscovery(true)
                    SdkLogs.s("Tech_7", "executeADUrls notified onComplete")
                }

                override fun onError(wixiResponse: WixiADResponse) {
                    SdkLogs.s("Tech_7", "executeADUrls encountered error")
                    publishUpdateCallback.onCompleteAdvancedRouterDiscovery(false)
                }
            },context)
        }catch (e: Exception) {
            // Only exceptions thrown while the call is being started land here; failures reported
            // later arrive through onError.
            SdkLogs.e("Tech_7", "encountered exception",e)
            SdkLogs.s("Tech_7", "executeADUrls encountered error")
            publishUpdateCallback.onCompleteAdvancedRouterDiscovery(false)
        }

    }

    fun cancelAdvancedDiscovery(){
        // Only responses not yet reached in the success loop are affected; once the request has
        // been sent, setting this changes nothing.
        isCancelled = true
    }


    /**
     * Packages the payload JSON with the gateway details into a RouterRequest
     */
    private fun prepareAdvanceDiscoveryPayload(payloadJson: String): RouterRequest {
        SdkLogs.s("Tech_7", "AD preparing payload")
        // Each value is read from the shared key-value cache and may be null if it was never
        // stored.
        var gatewayIp = GILocalStorage.GIGlobalKeyValueCache.get(RouterParameters.router_ip.name)
        gatewayIp=gatewayIp?.replace("http://","")
        val gatewayMake = GILocalStorage.GIGlobalKeyValueCache.get("gatewayMake")
        val gatewayModel = GILocalStorage.GIGlobalKeyValueCache.get("gatewayModel")
        return RouterRequest(gatewayIp, gatewayMake, gatewayModel, payloadJson)

    }


}
