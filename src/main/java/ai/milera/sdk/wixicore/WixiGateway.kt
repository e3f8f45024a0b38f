package ai.milera.sdk.wixicore

/** A gateway found on the LAN: its identification and the broadband health read from it. */
data class WixiGateway(
    val ip: String?,
    val make: String?,
    val model: String?,
    val isSupportedGateway: Boolean,
    val broadbandHealth: Map<String, String> = emptyMap()
)
