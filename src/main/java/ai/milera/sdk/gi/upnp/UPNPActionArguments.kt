package ai.milera.sdk.gi.upnp

/**
 * To set an Action in a UPNPAction object, you need to define their Arguments as UPNPActionArguments
 * objects. Where in turn are defined name and direction.
 */
data class UPNPActionArguments(
    var name: String? = null,
    var direction: Direction? = null,
    var relatedStateVariable: String? = null
)
