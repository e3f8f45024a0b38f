/*
 * Holds process-wide discovery state in one companion object: an IGD flag, gateway make, model and
 * IP strings, and a map from string keys to WixiGateway. Each property accessor and map method is
 * synchronized on the companion, so single reads and writes are serialized across threads.
 * clearData resets every value to its starting state.
 */
package ai.milera.sdk.discovery.utils

import ai.milera.sdk.wixicore.WixiGateway
import java.util.concurrent.atomic.AtomicBoolean

internal class SDKGlobal {
    companion object {
        var IGD_FOUND: Boolean = false
            @Synchronized get() = field
            @Synchronized set(value) {
                field = value
            }

        var GATEWAY_MAKE_FROM_IGD: String? = null
            @Synchronized get() = field
            @Synchronized set(value) {
                field = value
            }

        var GATEWAY_MODEL_FROM_IGD: String? = null
            @Synchronized get() = field
            @Synchronized set(value){
                field = value
            }

        /**
         * Uses the same locking as the properties above, written as annotation use-site targets
         * instead of explicit accessors.
         */
        @get:Synchronized @set:Synchronized var GATEWAY_IP_FROM_IGD: String? = null

        @Synchronized
        private fun getGatewayIpMap(): HashMap<String, WixiGateway> = GATEWAY_IP_MAP

        @Synchronized
        fun getFromGatewayIpMap(key: String): WixiGateway? {
            return getGatewayIpMap()[key]
        }

        @Synchronized
        fun getGatewayIpMapEntries(): Set<MutableMap.MutableEntry<String, WixiGateway>> {
            return getGatewayIpMap().entries
        }

        @Synchronized
        fun putIntoGatewayIpMap(key: String, value: WixiGateway) {
            // Put replaces any gateway already stored under the same key, and the write is also
            // reported through SdkLogs.s.
            getGatewayIpMap()[key] = value
            SdkLogs.s("SDKGlobal", "putIntoGatewayIpMap: $key = $value")
        }

        fun clearData() {
            IGD_FOUND = false
            GATEWAY_MAKE_FROM_IGD = null
            GATEWAY_MODEL_FROM_IGD = null
            GATEWAY_IP_FROM_IGD = null
            // The map is cleared inside the companion's lock, which is the same monitor the
            // @Synchronized map methods use.
            synchronized(this) {
                getGatewayIpMap().clear()
            }
            POST_DISCOVERY_RESPONSE_RECEIVED_ATLEAST_ONCE.set(false)
        }

        private val GATEWAY_IP_MAP = HashMap<String, WixiGateway>()
        private val POST_DISCOVERY_RESPONSE_RECEIVED_ATLEAST_ONCE = AtomicBoolean(false)
    }
}
