/*
 * Turns a platform CellInfo into a plain value holding its network type code, signal strength in
 * dBm, signal level and registration flag. from picks a branch by the cell's runtime class name
 * and reads the matching signal-strength object where the running API level allows it. Where the
 * API level does not allow it, it falls back to an unknown strength and level 0, and for some cell
 * kinds also to type 0.
 */
package com.renratro.diag.hardware.telephony;

import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.CellInfoTdscdma;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;

public class NetworkCell {

    public final int technology;
    public final int signalStrength;
    public final int signalLevel;
    public final boolean isRegistered;

    public NetworkCell(int technology, int signalStrength, int signalLevel, boolean isRegistered) {
        this.technology = technology;
        this.signalStrength = signalStrength;
        this.signalLevel = signalLevel;
        this.isRegistered = isRegistered;
    }

    /**
     * Maps a cell to its network type (TelephonyManager network type values),
     * signal strength in dBm and signal level.
     */
    static NetworkCell from(CellInfo cell) {
        // One sentinel covers every unknown strength: the platform's CellInfo.UNAVAILABLE reading
        // and API levels too old to read strength both map to Integer.MIN_VALUE, so callers test a
        // single value.
        int RSSI_UNKNOWN = Integer.MIN_VALUE;

        int technology;
        int signalStrength;
        int signalLevel;
        String cellClass = cell.getClass().getSimpleName();

        // valueOf matches the simple class name exactly; a CellInfo whose simple name is not one
        // of the enum constants makes it throw IllegalArgumentException out of from.
        NetworkCellClasses enumCellClass = NetworkCellClasses.valueOf(cellClass);

        switch (enumCellClass) {
            case CellInfoWcdma: {
                technology = 3;
                CellSignalStrengthWcdma strength = ((CellInfoWcdma) cell).getCellSignalStrength();
                int rssi = strength.getDbm();
                // Example: a getDbm of -85 is kept as -85, while UNAVAILABLE becomes RSSI_UNKNOWN;
                // each branch repeats this mapping.
                signalStrength = rssi != CellInfo.UNAVAILABLE ? rssi : RSSI_UNKNOWN;
                signalLevel = strength.getLevel();
                break;
            }
            case CellInfoCdma: {
                technology = 4;
                CellSignalStrengthCdma strength = ((CellInfoCdma) cell).getCellSignalStrength();
                int rssi = strength.getDbm();
                signalStrength = rssi != CellInfo.UNAVAILABLE ? rssi : RSSI_UNKNOWN;
                signalLevel = strength.getLevel();
                break;
            }
            case CellInfoGsm: {
                technology = 16;
                // Below this API level the GSM strength is not read, giving an unknown strength
                // and level 0 while the type stays 16.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                    CellSignalStrengthGsm strength = ((CellInfoGsm) cell).getCellSignalStrength();
                    int rssi = strength.getDbm();
                    signalStrength = rssi != CellInfo.UNAVAILABLE ? rssi : RSSI_UNKNOWN;
                    signalLevel = strength.getLevel();
                }
                else {
                    signalStrength = RSSI_UNKNOWN;
                    signalLevel = 0;
                }
                break;
            }
            case CellInfoLte: {
                technology = 13;
                CellSignalStrengthLte strength = ((CellInfoLte) cell).getCellSignalStrength();
                int rssi = strength.getDbm();
                signalStrength = rssi != CellInfo.UNAVAILABLE ? rssi : RSSI_UNKNOWN;

                signalLevel = strength.getLevel();
                break;
            }
            case CellInfoNr: {
                // CellInfoNr is read only from Q; on older levels even the type is reported as 0.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    technology = 20;
                    CellSignalStrength strength = ((CellInfoNr) cell).getCellSignalStrength();
                    int rssi = strength.getDbm();
                    signalStrength = rssi != CellInfo.UNAVAILABLE ? rssi : RSSI_UNKNOWN;
                    signalLevel = strength.getLevel();
                } else {
                    technology = 0;
                    signalStrength = RSSI_UNKNOWN;
                    signalLevel = 0;
                }
                break;
            }
            case CellInfoTdscdma: {
                // Type and strength have separate version gates: from N_MR1 up to below Q, a
                // TD-SCDMA cell reports type 17 but an unknown strength and level 0.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                    technology = 17;
                } else {
                    technology = 0;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    CellSignalStrengthTdscdma strength = ((CellInfoTdscdma) cell).getCellSignalStrength();
                    int rssi = strength.getDbm();
                    signalStrength = rssi != CellInfo.UNAVAILABLE ? rssi : RSSI_UNKNOWN;
                    signalLevel = strength.getLevel();
                } else {
                    signalStrength = RSSI_UNKNOWN;
                    signalLevel = 0;
                }
                break;
            }
            default: {
                technology = 0;
                signalStrength = RSSI_UNKNOWN;
                signalLevel = 0;
                break;
            }
        }

        // isRegistered is copied from the platform cell in every branch.
        return new NetworkCell(technology, signalStrength, signalLevel, cell.isRegistered());
    }

    /**
     * Constant names must equal the platform class simple names exactly, since from looks them up
     * with valueOf.
     */
    enum NetworkCellClasses {
        CellInfoGsm,
        CellInfoCdma,
        CellInfoLte,
        CellInfoWcdma,
        CellInfoTdscdma,
        CellInfoNr
    }
}
