/*
 * Receives each speed test reading as a WixiSpeedTest while a test runs.
 */
package ai.milera.sdk.discovery.healthhub

import ai.milera.sdk.wixicore.WixiSpeedTest

interface NetworkSpeedCheckListener {
    fun onUpdate(speed: WixiSpeedTest)
}
