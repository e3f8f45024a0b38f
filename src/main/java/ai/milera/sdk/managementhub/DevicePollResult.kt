/*
 * Holds the devices and tips gathered by one poll, as a pair of lists.
 */
package ai.milera.sdk.managementhub

import ai.milera.sdk.wixicore.WixiDevice
import ai.milera.sdk.wixicore.WixiTip

data class DevicePollResult(val devices: List<WixiDevice>, val tips: List<WixiTip>)
