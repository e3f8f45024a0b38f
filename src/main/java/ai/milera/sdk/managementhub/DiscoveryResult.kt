/*
 * Mutable holder for one discovery outcome; every list and the status default to null, so readers
 * must handle unset fields.
 */
package ai.milera.sdk.managementhub

import ai.milera.sdk.wixicore.WixiDevice
import ai.milera.sdk.wixicore.WixiDiscovery
import ai.milera.sdk.wixicore.WixiGateway
import ai.milera.sdk.wixicore.WixiTip

data class DiscoveryResult(
        var deviceList: List<WixiDevice>? = null,
        var gatewayList: List<WixiGateway>? = null,
        var tipsList: List<WixiTip>? = null,
        var discoveryStatus: WixiDiscovery.WixiDiscoveryStatus? = null
)
