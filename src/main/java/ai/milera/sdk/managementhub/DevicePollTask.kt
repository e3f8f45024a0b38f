/*
 * Fetches devices and tips from the api consumer inside a Callable, so it can run on an executor,
 * and returns both together in a DevicePollResult.
 */
package ai.milera.sdk.managementhub

import ai.milera.sdk.api.WixiApiConsumer
import ai.milera.sdk.wixicore.WixiDevice
import ai.milera.sdk.wixicore.WixiTip
import java.util.concurrent.Callable

class DevicePollTask(val apiConsumer: WixiApiConsumer) : Callable<DevicePollResult> {

    override fun call(): DevicePollResult {
        // A null response from either fetch becomes an empty list, and tips are prepared using the
        // consumer's health id.
        val devices: List<WixiDevice> =
            apiConsumer.getDevices()?.let { WixiItemManager.prepareWixiDevices(it) } ?: emptyList()
        val tips: List<WixiTip> =
            apiConsumer.getTips()?.let { WixiItemManager.prepareWixiTips(it, apiConsumer.getHealthId()) } ?: emptyList()

        return DevicePollResult(devices, tips)
    }
}
