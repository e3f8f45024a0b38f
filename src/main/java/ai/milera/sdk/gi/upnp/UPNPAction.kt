/*
 * Plain holder for one action's name and its argument list.
 */
package ai.milera.sdk.gi.upnp

data class UPNPAction(
    var name: String? = null,
    var argumentsList: List<UPNPActionArguments> = ArrayList()
)
