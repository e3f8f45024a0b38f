/*
 * Sorts a TelephonyManager network type constant into a radio generation through four independent
 * checks, and reads the registered operator's name. The checks share no state, and no type appears
 * in more than one of them. A type that none of them lists, such as NETWORK_TYPE_UNKNOWN, makes
 * all four return false.
 */
package com.renratro.diag.deviceinfo.telephony;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.renratro.diag.engine.util.Result;

/**
 * Groups TelephonyManager network types into generations and reads the operator name.
 */
public final class TelephonyInfo {

    private TelephonyInfo() {
    }

    public static boolean is2G(int networkType) {
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return true;
            default:
                return false;
        }
    }

    public static boolean is3G(int networkType) {
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return true;
            default:
                return false;
        }
    }

    /**
     * IWLAN, where the mobile network is carried over Wi-Fi, counts as 4G here alongside LTE.
     */
    public static boolean is4G(int networkType) {
        return networkType == TelephonyManager.NETWORK_TYPE_LTE
                || networkType == TelephonyManager.NETWORK_TYPE_IWLAN;
    }

    /**
     * Only NETWORK_TYPE_NR counts as 5G.
     */
    public static boolean is5G(int networkType) {
        return networkType == TelephonyManager.NETWORK_TYPE_NR;
    }

    /**
     * Fails only when the telephony service is absent; otherwise the name is wrapped exactly as
     * the manager returns it, with no check for an empty value.
     */
    public static Result<String> getNetworkOperatorName(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (manager == null) {
            return Result.failure("No telephony service");
        }
        return Result.success(manager.getNetworkOperatorName());
    }
}
