/*
 * Groups the discovery callback, which receives status changes and lists of devices, gateways and
 * tips, with the statuses a discovery can end in.
 */
package ai.milera.sdk.wixicore

class WixiDiscovery {
    interface DiscoveryCallback {
        fun onDiscoveryStatusChange(wixiDiscoveryStatus: WixiDiscoveryStatus)
        fun onDeviceDiscovery(wixiDeviceList: ArrayList<WixiDevice>?)
        fun onGatewayDiscovery(wixigatewayList: ArrayList<WixiGateway>?)
        fun onTipFetchCompletion(wixiTipsList: ArrayList<WixiTip>?)
    }

    enum class WixiDiscoveryStatus {
        RUNNING, COMPLETED, NO_WIFI, NO_INTERNET, NOT_ENROLLED, FAILURE, CANCELED
    }
}
