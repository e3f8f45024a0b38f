/*
 * Switches a Wi-Fi hotspot on or off and reports whether one is enabled. On API 26 and later, it
 * starts a local-only hotspot and keeps the reservation that arrives in a callback, so that
 * stopTether can close it later. Below API 26, it calls the hidden setWifiApEnabled method through
 * reflection, using a WifiConfiguration built once in init. isWifiApEnabled reads the state
 * through the reflection helper at the bottom of the file. Both the hotspot callback and the
 * delayed close run on the main looper, so the reservation field is only read and written there.
 */
package com.renratro.hekarn.core.helper

import android.content.Context
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.Looper

import androidx.annotation.RequiresApi

import com.renratro.diag.statistic.DiagLogger

import java.lang.reflect.Method
import java.util.Objects
import java.util.UUID

internal class WifiManagerHelper(
    private val context: Context,
) {
    // For api >= 26
    private val handler: Handler = Handler(Looper.getMainLooper())
    /**
     * Set in onStarted and cleared by the delayed close in stopTether; a null value means no
     * reservation is being held.
     */
    private var localOnlyHotspotReservation: WifiManager.LocalOnlyHotspotReservation? = null

    // For api < 26
    private val wifiConfig: WifiConfiguration = WifiConfiguration()

    init {
        // Before API 26 the hotspot is configured with WPA2-PSK (KeyMgmt.WPA2_PSK is 4, hidden
        // from the SDK) under a random passphrase, and a hidden SSID.
        wifiConfig.SSID = "1234567890abcdef"
        wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN)
        wifiConfig.allowedKeyManagement.set(4)
        wifiConfig.preSharedKey = UUID.randomUUID().toString()
        wifiConfig.hiddenSSID = true
    }

    /**
     * Chooses the code path from the API level at run time.
     */
    fun changeWiFiTetheringState(enable: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setTetheringState(enable)
        } else {
            setWifiApEnabled(enable, wifiConfig)
        }
    }

    private fun setWifiApEnabled(enabled: Boolean, wifiConfiguration: WifiConfiguration?): Boolean {
        val wifiApContext = context.applicationContext
        val wifiManager = wifiApContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // The id returned here identifies the network that is removed again on failure or when the
        // hotspot is disabled.
        val netId = wifiManager.addNetwork(wifiConfiguration)
        try {
            return Objects.requireNonNull(wifiManager)?.let {
                // getDeclaredMethod searches only the runtime class of the manager, and needs the
                // exact parameter types: WifiConfiguration and primitive boolean.
                val method: Method =
                    it.javaClass.getDeclaredMethod(
                        "setWifiApEnabled",
                        WifiConfiguration::class.java,
                        Boolean::class.javaPrimitiveType
                    )
                method
            }?.invoke(wifiManager, wifiConfiguration, enabled) as Boolean
        } catch (e: Exception) {
            // Any reflection or invocation failure is logged, and the network added above is
            // removed and saved so that no leftover configuration remains.
            DiagLogger.throwable(e)
            // remove network
            wifiManager.removeNetwork(netId)
            wifiManager.saveConfiguration()
        } finally {
            // When disabling, the network added for this call is removed whether or not the
            // invocation succeeded.
            if (!enabled) {
                // remove network
                wifiManager.removeNetwork(netId)
                wifiManager.saveConfiguration()
            }
        }
        // Reached only when the invocation threw.
        return false
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private fun setTetheringState(enabled: Boolean) {
        if (enabled) {
            startTether()
        } else {
            stopTether()
        }
    }

    /**
     * Returns false when the reflective call throws or yields null.
     */
    fun isWifiApEnabled(): Boolean {
        val wifiApContext = context.applicationContext
        val wifiManager = wifiApContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

        var enabled = false
        try {
            enabled =
                executeReflectionMethodNoParam<Boolean>(
                    wifiManager,
                    "isWifiApEnabled",
                    Boolean::class.javaPrimitiveType!!
                ) ?: false
        } catch (e: Exception) {
            DiagLogger.throwable(e)
            e.printStackTrace()
        }

        return enabled
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    fun startTether() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val wifiApContext = context.applicationContext
            val wifiManager = wifiApContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

            val callback: WifiManager.LocalOnlyHotspotCallback =
                object : WifiManager.LocalOnlyHotspotCallback() {
                    // The reservation arrives asynchronously on the handler's thread, and the
                    // field stays null until then; failure callbacks are not overridden, so they
                    // leave the field unchanged.
                    override fun onStarted(reservation: WifiManager.LocalOnlyHotspotReservation) {
                        super.onStarted(reservation)
                        localOnlyHotspotReservation = reservation
                    }
                }

            wifiManager.startLocalOnlyHotspot(callback, handler)
        } else {
            setWifiApEnabled(enabled = true, wifiConfig)
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    fun stopTether() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Close and release the hotspot reservation after a short delay
            handler.postDelayed(Runnable {
                if (localOnlyHotspotReservation != null) {
                    localOnlyHotspotReservation!!.close()
                }
                localOnlyHotspotReservation = null
            }, 5000)
        } else {
            setWifiApEnabled(enabled = false, wifiConfig)
        }
    }
}

/**
 * Invokes a no-argument method by name after making it accessible, and returns its result as T, or
 * null on failure or a null result.
 */
private fun <T> executeReflectionMethodNoParam(
    objectClass: Any,
    methodName: String,
    returnType: Class<T>,
): T? {
    var returnValue: T? = null
    try {
        Objects.requireNonNull(objectClass)?.let {
            it.javaClass.getDeclaredMethod(methodName).apply {
                isAccessible = true
                val value = this.invoke(objectClass)
                if (value != null && returnType != null) {
                    // Class.cast on a primitive class such as boolean rejects the boxed value that
                    // invoke returns, so primitive types take an unchecked cast instead.
                    if (returnType.isPrimitive) {
                        returnValue = value as T?
                    } else {
                        returnValue = returnType.cast(value)
                    }
                }
            }
        }
    } catch (e: Exception) {
        // Exceptions are logged and printed here, and are not passed on to the caller.
        DiagLogger.throwable(e)
        e.printStackTrace()
    }
    return returnValue
}
