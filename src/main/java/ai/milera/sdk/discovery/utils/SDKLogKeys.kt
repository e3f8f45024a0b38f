/*
 * Collects compile-time string constants used as log keys, giving each named check or discovery
 * technique a fixed identifier; because they are const val, callers inline the literal values.
 */
package ai.milera.sdk.discovery.utils

internal class SDKLogKeys {
    companion object {
        const val ping = "Tech_1"

        const val dnsLatency = "Health_Tech_3"

        const val item = "Tech_0"
        const val tcpConnection = "Health_Tech_2"
        const val networkSpeed = "Health_Tech_5"
        const val ispInfo = "Health_Tech_4"
        const val venueId = "Health_Tech_6"

        const val upnp = "Tech_2"
        const val bonjour = "Tech_3"
        const val netbios = "Tech_4"
        const val llmnr = "Tech_5"
        const val local = "Tech_6"
        const val wixiGateway = "Tech_7"
        const val wanInfo = "Tech_8"
        const val reverseDns = "Tech_9"
        const val inspect = "Tech_11"
        const val bluetooth = "Tech_12"
        /**
         * Unlike the other keys, this one has no Tech prefix.
         */
        const val gatewayInteraction = "GI"
    }
}
