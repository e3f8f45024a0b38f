package ai.milera.sdk.gi.upnp

/**
 * A Service Object as it is in a UPnP Service XML description
 */
data class Service(
    var serviceType: String? = null,
    var serviceId: String? = null,
    var scpdUrl: String? = null,
    var controlUrl: String? = null,
    var eventSubUrl: String? = null,
    var actionList: List<UPNPAction> = emptyList(),
    var extras: Map<String, String> = HashMap()
)
