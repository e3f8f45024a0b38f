/*
 * Holds one speed-test result: its type and the speed, kept as text.
 */
package ai.milera.sdk.wixicore

data class WixiSpeedTest(val type: SpeedTestType, val speedMbps: String)
