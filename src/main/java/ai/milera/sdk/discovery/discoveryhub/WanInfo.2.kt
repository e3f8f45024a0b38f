package ai.milera.sdk.discovery.discoveryhub

/**
 * These keys are the names under which router broadband values are exposed.
 */
private const val BROADBAND_LINK_MAX_DOWN = "BroadbandLinkMaxDown"
private const val BROADBAND_TOTAL_BYTES_RECEIVED = "BroadbandTotalBytesReceived"
private const val BROADBAND_LINK_PROVISIONED_DOWN = "BroadbandLinkProvisionedDown"
private const val NEW_TOTAL_BYTES_RECEIVED = "NewTotalBytesReceived"
private const val GET_TOTAL_BYTES_RECEIVED = "GetTotalBytesReceived"
private const val BROADBAND_UTILIZATION = "BroadbandUtilization"
private const val BROADBAND_LINK_MAX_UP = "BroadbandLinkMaxUp"
private const val BROADBAND_LINK_PROVISIONED_UP = "BroadbandLinkProvisionedUp"
private const val MILLISECONDS_PER_SECOND = 1000
private const val BITS_PER_MEGABIT = 1_000_000

// Maps router UPnP response fields to the exposed broadband keys
val BROADBAND_EXPOSED_MAP = mapOf(

		"NewDownstreamMaxBitRate" to BROADBAND_LINK_MAX_DOWN,
		"NewUpstreamMaxBitRate" to BROADBAND_LINK_MAX_UP,
		"NewLayer1DownstreamMaxBitRate" to BROADBAND_LINK_MAX_DOWN,
		"NewLayer1UpstreamMaxBitRate" to BROADBAND_LINK_MAX_UP,

		"NewDownstreamCurrRate" to BROADBAND_LINK_PROVISIONED_DOWN,
		"NewUpstreamCurrRate" to BROADBAND_LINK_PROVISIONED_UP,

		"NewConnectionStatus" to "BroadbandLinkStatus",
		"NewUptime" to "BroadbandLinkUptime"
		)
