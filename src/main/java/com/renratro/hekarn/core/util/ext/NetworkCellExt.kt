/*
 * Sorts TelephonyManager network-type constants into coarse cellular generations and falls back to
 * UNKNOWN for anything not listed.
 */
package com.renratro.hekarn.core.util.ext

import android.telephony.TelephonyManager
import com.renratro.diag.hardware.telephony.NetworkCell
import com.renratro.hekarn.constants.NetworkCellTechnology

/**
 * Get NetworkCellTechnology based on Networks technology value in [NetworkCell] Field
 * @receiver NetworkCell
 * @return NetworkCellTechnology
 */
internal val NetworkCell.cellTechnology: NetworkCellTechnology
    get() = when (this.technology) {
        // These legacy types, including CDMA and IDEN, all map to SECONDGEN.
        TelephonyManager.NETWORK_TYPE_GPRS,
        TelephonyManager.NETWORK_TYPE_EDGE,
        TelephonyManager.NETWORK_TYPE_CDMA,
        TelephonyManager.NETWORK_TYPE_IDEN,
        TelephonyManager.NETWORK_TYPE_GSM -> NetworkCellTechnology.SECONDGEN

        // UMTS and HSPA variants, TD-SCDMA, EHRPD and all three EVDO revisions map to THIRDGEN.
        TelephonyManager.NETWORK_TYPE_UMTS,
        TelephonyManager.NETWORK_TYPE_HSDPA,
        TelephonyManager.NETWORK_TYPE_HSPA,
        TelephonyManager.NETWORK_TYPE_HSUPA,
        TelephonyManager.NETWORK_TYPE_HSPAP,
        TelephonyManager.NETWORK_TYPE_EHRPD,
        TelephonyManager.NETWORK_TYPE_TD_SCDMA,
        TelephonyManager.NETWORK_TYPE_EVDO_A,
        TelephonyManager.NETWORK_TYPE_EVDO_B,
        TelephonyManager.NETWORK_TYPE_EVDO_0 -> NetworkCellTechnology.THIRDGEN

        // IWLAN is grouped with LTE as FOURTHGEN rather than getting a bucket of its own.
        TelephonyManager.NETWORK_TYPE_LTE,
        TelephonyManager.NETWORK_TYPE_IWLAN -> NetworkCellTechnology.FOURTHGEN

        // Only NR gives FIFTHGEN; any other value, such as NETWORK_TYPE_UNKNOWN, falls to UNKNOWN.
        TelephonyManager.NETWORK_TYPE_NR -> NetworkCellTechnology.FIFTHGEN

        else -> NetworkCellTechnology.UNKNOWN
    }
