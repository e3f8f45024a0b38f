/*
 * Asks GatewayInteraction to classify the connected gateway and turns the answer into a gateway
 * list, which it delivers to a WixiDiscovery.DiscoveryCallback on the main thread.
 * checkIfSupportedGateway starts the classify call. Each outcome builds the list through
 * WixiItemManager.prepareWixiGateways with a supported flag: success, error with a response, error
 * without one, or GIInvalidInputException from init. The last make and model seen stay in
 * gatewayMake and gatewayModel, and only a success also writes them into GILocalStorage's global
 * cache. A main-thread timer reports the gateway as unsupported after 18 seconds if none of those
 * outcomes has set the local received flag by then.
 */
package ai.milera.sdk.managementhub

import ai.milera.sdk.api.WixiApiConsumer
import ai.milera.sdk.discovery.utils.SdkLogs
import ai.milera.sdk.gi.GatewayInteraction
import ai.milera.sdk.gi.exceptions.GIInvalidInputException
import ai.milera.sdk.gi.model.response.classify.WixiClassifyResponse
import ai.milera.sdk.gi.model.response.classify.WixiClassifyResponseCallback
import ai.milera.sdk.gi.utils.GILocalStorage
import ai.milera.sdk.wixicore.WixiDiscovery
import android.content.Context
import android.os.Handler
import android.os.Looper

private const val TAG: String = "GiCommunicatorTasks"

class GiCommunicatorTasks(val apiConsumer: WixiApiConsumer) {

    /**
     * These are kept across calls, so an error without a response, an init failure or a timeout
     * reports whatever an earlier call stored here, or null if nothing was stored.
     */
    internal var gatewayMake: String? = null
    internal var gatewayModel: String? = null

    /**
     * Tied to the main looper, so both immediate and delayed posts run their callbacks on the UI
     * thread; it is built on first use.
     */
    private val handler: Handler by lazy {
        Handler(Looper.getMainLooper())
    }

    fun checkIfSupportedGateway(
        context: Context,
        gatewaySupportedCallback: WixiDiscovery.DiscoveryCallback
    ) {

        // The classify callbacks capture this flag and so does the timeout runnable below, which
        // reads it 18 seconds later to decide whether to report anything.
        var callbackReceived = false

        try {

            GatewayInteraction.getInstance().init(
                context,
                apiConsumer,
                object : WixiClassifyResponseCallback {
                    override fun onSuccess(wixiConfigResponse: WixiClassifyResponse) {

                        callbackReceived = true

                        gatewayMake = wixiConfigResponse.make
                        gatewayModel = wixiConfigResponse.model

                        val cache: MutableMap<String, String?> = GILocalStorage.GIGlobalKeyValueCache
                        cache["gatewayMake"] = gatewayMake
                        cache["gatewayModel"] = gatewayModel

                        // Success passes supported = true whatever the response holds.
                        val gatewayDetailsArray =
                            WixiItemManager.prepareWixiGateways(
                                apiConsumer,
                                true,
                                gatewayMake,
                                gatewayModel
                            )

                        dispatchOnUiThread { gatewaySupportedCallback.onGatewayDiscovery(gatewayDetailsArray) }

                        SdkLogs.i(TAG, "GICommunicator Task On Success: $gatewayMake, $gatewayModel")

                    }

                    override fun onError(wixiConfigResponse: WixiClassifyResponse?) {

                        callbackReceived = true

                        // With a response, its own isSupported flag and make/model are used; with
                        // null, the gateway is reported unsupported using the make and model
                        // stored earlier.
                        if (wixiConfigResponse != null) {

                            gatewayMake = wixiConfigResponse.make
                            gatewayModel = wixiConfigResponse.model

                            val gatewayDetailsArray =
                                WixiItemManager.prepareWixiGateways(
                                    apiConsumer,
                                    wixiConfigResponse.isSupported,
                                    gatewayMake,
                                    gatewayModel
                                )

                            dispatchOnUiThread { gatewaySupportedCallback.onGatewayDiscovery(gatewayDetailsArray) }

                        } else {

                            val gatewayDetailsArray =
                                WixiItemManager.prepareWixiGateways(
                                    apiConsumer,
                                    false,
                                    gatewayMake,
                                    gatewayModel
                                )

                            dispatchOnUiThread { gatewaySupportedCallback.onGatewayDiscovery(gatewayDetailsArray) }

                        }
                    }
                })

        } catch (e: GIInvalidInputException) {

            // init threw before any callback, so setting the flag keeps the timeout from sending a
            // second, unsupported report.
            callbackReceived = true

            SdkLogs.e(TAG, "encountered exception", e)

            val gatewayDetailsArray = WixiItemManager.prepareWixiGateways(
                apiConsumer,
                false,
                gatewayMake,
                gatewayModel
            )

            dispatchOnUiThread { gatewaySupportedCallback.onGatewayDiscovery(gatewayDetailsArray) }

        }

        // Report the gateway as unsupported if no classify callback arrived in time
        dispatchOnUiThreadWithDelay({

            // Only fires when no classify outcome has been seen, for example when init returns but
            // neither onSuccess nor onError runs within 18000 ms.
            if (!callbackReceived) {

                val gatewayDetailsArray =
                    WixiItemManager.prepareWixiGateways(
                        apiConsumer,
                        false,
                        gatewayMake,
                        gatewayModel
                    )

                dispatchOnUiThread { gatewaySupportedCallback.onGatewayDiscovery(gatewayDetailsArray) }
            }
        }, 18000L)

    }

    private fun dispatchOnUiThreadWithDelay(runnable: Runnable, delayInMillis: Long) {
        handler.postDelayed(runnable, delayInMillis)
    }

    private fun dispatchOnUiThread(runnable: Runnable) {
        handler.post(runnable)
    }

}
