/*
 * Lists the kinds of discovery item; Gson writes these constants by name, so renaming one changes
 * the itemType sent.
 */
package ai.milera.sdk.api

enum class DiscoveryRequestClass {
    NETWORKSPEED,
    TCPCONNECTIONTIME,
    DNSLATENCY,
    ISPINFO,
    VENUEID,
    PING,
    UPNP,
    BONJOUR,
    NETBIOSINFO,
    LLMNRINFO,
    ROUTER,
    WANINFO,
    REVERSEDNS,
    LOCALCLIENT,
    INSPECT,
    BLUETOOTH,
    MERGED_DISCOVERY,
    MERGED_HEALTH
}
