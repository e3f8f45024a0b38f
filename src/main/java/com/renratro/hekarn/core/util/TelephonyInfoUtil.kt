/*
 * Holds the config key for the list of network technologies and its generation labels. It also
 * maps Android network type integers onto those labels.
 */
package com.renratro.hekarn.core.util

import com.renratro.diag.deviceinfo.telephony.TelephonyInfo

object TelephonyInfoUtil {
    const val CONFIG_TECHS = "techs"
    const val CONFIG_TECHNOLOGY_2G = "2G"
    const val CONFIG_TECHNOLOGY_3G = "3G"
    const val CONFIG_TECHNOLOGY_4G = "4G"
    const val CONFIG_TECHNOLOGY_5G = "5G"

    /**
     * Checks run in order 2G, 3G, 4G, 5G, so the first matching predicate wins. A type matching
     * none of them returns null.
     */
    fun mapNetworkTypeToConfig(networkType: Int): String? = when {
        TelephonyInfo.is2G(networkType) -> CONFIG_TECHNOLOGY_2G
        TelephonyInfo.is3G(networkType) -> CONFIG_TECHNOLOGY_3G
        TelephonyInfo.is4G(networkType) -> CONFIG_TECHNOLOGY_4G
        TelephonyInfo.is5G(networkType) -> CONFIG_TECHNOLOGY_5G
        else -> null
    }
}
