package ai.milera.sdk.managementhub

import ai.milera.sdk.api.Device
import ai.milera.sdk.api.Tip
import ai.milera.sdk.api.WixiApiConsumer
import ai.milera.sdk.discovery.utils.SDKGlobal
import ai.milera.sdk.gi.model.RouterParameters
import ai.milera.sdk.gi.utils.GILocalStorage
import ai.milera.sdk.wixicore.WixiDevice
import ai.milera.sdk.wixicore.WixiGateway
import ai.milera.sdk.wixicore.WixiTip

/**
 * Turns the cloud's items and the gateway findings into the types handed to the app.
 */
object WixiItemManager {
    fun prepareWixiDevices(devices: List<Device>): List<WixiDevice> = devices.map { WixiDevice(it) }

    /**
     * Every tip carries the same healthId, which may be null.
     */
    fun prepareWixiTips(tips: List<Tip>, healthId: String?): List<WixiTip> = tips.map { WixiTip(it, healthId) }

    /**
     * The gateway is also stored under GI's router address ("http://<ip>"), where WanInfo looks it up.
     */
    fun prepareWixiGateways(apiConsumer: WixiApiConsumer, isSupported: Boolean, make: String?, model: String?): ArrayList<WixiGateway> {
        val ip = apiConsumer.networkTransport.getGatewayIp()
        val gateway = WixiGateway(ip, make, model, isSupported)
        val key = GILocalStorage.GIGlobalKeyValueCache[RouterParameters.router_ip.name] ?: "http://$ip"
        // WixiGatewayInteraction.loginToRouter reads this entry back through the cached router_ip.
        SDKGlobal.putIntoGatewayIpMap(key, gateway)
        return arrayListOf(gateway)
    }

    /**
     * On a shared key the new broadbandHealth value wins; the gateway passed in is left unchanged.
     */
    fun updateWixiGateways(gateway: WixiGateway, broadbandHealth: Map<String, String>): List<WixiGateway> =
        listOf(gateway.copy(broadbandHealth = gateway.broadbandHealth + broadbandHealth))
}
