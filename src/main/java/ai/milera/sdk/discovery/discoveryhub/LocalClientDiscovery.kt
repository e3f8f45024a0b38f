package ai.milera.sdk.discovery.discoveryhub

import ai.milera.sdk.api.BatchDiscoveryRequest
import ai.milera.sdk.api.DiscoveryRequestClass
import ai.milera.sdk.api.LocalClientRequest
import ai.milera.sdk.api.WixiApiConsumer
import ai.milera.sdk.discovery.utils.SdkLogs
import ai.milera.sdk.wixicore.WixiNetworkTransport

import android.content.Context
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager

import java.util.Locale

import org.json.JSONException
import org.json.JSONObject

/**
 * Gathers facts about this device and its current Wi-Fi and mobile network, sends them as one
 * LOCALCLIENT batch, and reports the outcome through the callback.
 */
class LocalClientDiscovery(
    private val apiConsumer: WixiApiConsumer,
    private val networkTransport: WixiNetworkTransport,
    private val publishUpdateCallback: PublishUpdate,
) {
    /**
     * Set only by cancelLocalClient; once true it stays true, so this instance will not send
     * again.
     */
    private var isCancelled: Boolean = false

    /**
     * Performs local client discovery operation.
     *
     * @param context The application context.
     */
    @Throws(InterruptedException::class, JSONException::class)
    fun performLocalClientDiscovery(context: Context) {
        // A cancel before this point skips everything, including the completion callback.
        if (!isCancelled) {
            preparePayloadLocalClientDiscovery(context)
        }
    }

    /**
     * Cancels the local client discovery operation.
     */
    fun cancelLocalClient() {
        // Checked before payload work starts and again after the info map is built. A cancel that
        // comes later does not stop a batch already being sent.
        isCancelled = true
    }

    /**
     * Retrieves the app properties from SharedPreferences.
     *
     * @param context The application context.
     * @return The app properties stored in SharedPreferences as a String, or null if not found or empty.
     */
    private fun getAppProperties(context: Context): String? {
        // A missing key and a stored empty string both read as "" here and both come back as null.
        val sharedPreferences = context.getSharedPreferences("app_properties_prefs", Context.MODE_PRIVATE)
        val appProps = sharedPreferences.getString("appProps", "")
        // The !! cannot throw because the default passed above is a non-null "".
        return if (appProps!!.isEmpty()) {
            null
        } else {
            appProps
        }
    }

    /**
     * Prepares and sends the payload for local client discovery.
     *
     * @param context The application context.
     */
    @Throws(InterruptedException::class, JSONException::class)
    private fun preparePayloadLocalClientDiscovery(context: Context) {
        // Must run once per discovery because getPhoneName consumes the stored "j_num" value. A
        // second call would return the plain device name.
        val deviceName = getPhoneName(context)
        val localClientInfoMap = constructLocalClientMap(context, deviceName)

        // The map is built and logged even if the run is then cancelled, so the "j_num" value has
        // already been consumed by that point.
        SdkLogs.s("Tech_6", "Info : $localClientInfoMap" )

        // Second cancel check: a cancel during map building reports false and sends nothing.
        if (isCancelled) {
            publishUpdateCallback.onCompleteLocalClientDiscovery(false)
            return
        }

        val ipAddress = networkTransport.getLocalIpAddress()
        val osVersion = getOSVersion()
        // When no WifiManager is available, every Wi-Fi field falls back to "" rather than null.
        val ssid = getWifiManager(context)?.let { getSSID(it) } ?: ""
        val bssid = getWifiManager(context)?.let { getBSSID(it) } ?: ""
        val signalStrength = getWifiManager(context)?.let { getSignalStrength(it) } ?: ""
        val wifiFrequency = getWifiManager(context)?.let { getWifiFrequency(it) } ?: ""
        // The fallback is "", not "false", so a missing WifiManager is distinct from a confirmed
        // "false".
        val is5GHzWifi = getWifiManager(context)?.let { isUsing5GHz(it) } ?: ""
        val canUse5Ghz = getWifiManager(context)?.let { canUse5GHz(it) } ?: ""
        val deviceMake = getDeviceMake()
        val deviceModel = getDeviceModel()
        // The whole JSON map is sent as a string, so values such as name, IP and OS are repeated
        // in the request fields.
        val deviceData = localClientInfoMap.toString()
        val appProperties = getAppProperties(context)


        // Build the local client request
        val localClientRequest = listOf(
            LocalClientRequest(
                name = deviceName,
                ip = ipAddress,
                osVersion = osVersion,
                operatingSystem = "Android",
                ssid = ssid,
                signalStrength = signalStrength,
                bssid = bssid,
                wifiFrequency = wifiFrequency,
                using5GHz = is5GHzWifi,
                supports5GHz = canUse5Ghz,
                make = deviceMake,
                model = deviceModel,
                clientInfo = deviceData,
                localIp = ipAddress,
                appProperties = appProperties
            )
        )

        // Holds a single-element list, so each discovery run yields exactly one batch call.
        val batchDiscoveryRequest = BatchDiscoveryRequest(
            requestClass = DiscoveryRequestClass.LOCALCLIENT,
            tech6List = localClientRequest
        )

        // Send the batch request

        apiConsumer.batch(batchDiscoveryRequest)
        // Reports true once batch returns, whatever the server did with the request.
        publishUpdateCallback.onCompleteLocalClientDiscovery(true)
    }

    /**
     * Constructs a map containing information about the local client (device) for logging or sharing.
     *
     * This method gathers relevant information such as device make, model, OS version, network details, and more,
     * and returns it as a JSONObject. This information can be used for logging or for sending network requests.
     *
     * @param context The application context.
     * @param deviceName The name of the local device.
     *
     * @return A JSONObject containing various details about the local client device and its network connection.
     */
    @Throws(JSONException::class)
    private fun constructLocalClientMap(context: Context, deviceName: String): JSONObject {
        // Map to store the information
        val localClientInfoMap = JSONObject()

        // Get system services
        val wifiManager = getWifiManager(context)
        // Either manager may be null; the matching keys are then left out of the map rather than
        // set empty.
        val telephonyManager = getTelephonyManager(context)

        // Network details
        localClientInfoMap.put("ipAddress", networkTransport.getLocalIpAddress())

        // Device information
        localClientInfoMap.put("make", getDeviceMake())
        localClientInfoMap.put("model", getDeviceModel())
        localClientInfoMap.put("name", deviceName)
        localClientInfoMap.put("operatingSystem", "Android")
        localClientInfoMap.put("osVersion", getOSVersion())
        localClientInfoMap.put("language", getDeviceLanguage())

        // WiFi information
        wifiManager?.let {
            localClientInfoMap.put("ssid", getSSID(it))
        }

        wifiManager?.let {
            localClientInfoMap.put("bssid", getBSSID(it))
        }

        wifiManager?.let {
            localClientInfoMap.put("signalStrength", getSignalStrength(it))
        }

        // Add more info from TelephonyManager
        telephonyManager?.let {
            localClientInfoMap.put("carrierName", it.networkOperatorName)
        }
        telephonyManager?.let {
            // networkOperator is MCC followed by MNC, e.g. "310260" gives MCC "310". An empty
            // string gives "".
            localClientInfoMap.put("mobileCountryCode", it.networkOperator.take(3))
        }
        telephonyManager?.let {
            // The characters after the 3-digit MCC are taken, so a 2-digit MNC comes out on its
            // own, e.g. "23415" gives "15".
            localClientInfoMap.put("mobileNetworkCode", it.networkOperator.drop(3))
        }
        telephonyManager?.let {
            localClientInfoMap.put("isoCountryCode", it.networkCountryIso)
        }

        // When getAppProperties returns null, JSONObject.put removes the key, so "appProperties"
        // is left out rather than sent as null.
        localClientInfoMap.put("appProperties", getAppProperties(context))

        return localClientInfoMap
    }

    /**
     * Retrieves the device make (manufacturer).
     *
     * @return The device make (e.g., "Samsung").
     */
    private fun getDeviceMake(): String {
        return Build.MANUFACTURER
    }

    /**
     * Retrieves the device model.
     *
     * @return The device model (e.g., "Galaxy S20").
     */
    private fun getDeviceModel(): String {
        return Build.MODEL
    }

    /**
     * Retrieves the operating system version.
     *
     * @return The SDK API level as a string (e.g., "30").
     */
    private fun getOSVersion(): String {
        return Build.VERSION.SDK_INT.toString()
    }

    /**
     * Retrieves the default language of the device.
     *
     * @return The display name of the language (e.g., "English").
     */
    private fun getDeviceLanguage(): String {
        return Locale.getDefault().displayLanguage
    }

    /**
     * Retrieves the WifiManager system service.
     *
     * @param context The application context.
     * @return The WifiManager instance, or null if unavailable.
     */
    private fun getWifiManager(context: Context): WifiManager? {
        // The application context is used so the service lookup does not hold onto a shorter-lived
        // context.
        return context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
    }

    /**
     * Retrieves the TelephonyManager system service.
     *
     * @param context The application context.
     * @return The TelephonyManager instance, or null if unavailable.
     */
    private fun getTelephonyManager(context: Context): TelephonyManager? {
        return context.applicationContext.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
    }

    /**
     * Gets the device name, joined with the stored "j_num" value if one is present.
     * The stored value is removed once it has been read.
     * @param context The application context.
     *
     * @return The device name, optionally followed by "||" and the stored value.
     */
    private fun getPhoneName(context: Context): String {
        val userDeviceName = Settings.Global.getString(context.contentResolver, Settings.Global.DEVICE_NAME) ?: getDeviceModel()
        val sharedPreferences = context.getSharedPreferences("v", Context.MODE_PRIVATE)
        // A value is stored under "j_num" in the "v" preferences. It is read here and removed
        // below, so it appears in at most one discovery payload.
        val userName = sharedPreferences.getString("j_num", null)
        // Example: device name "Pixel" with a stored "42" gives "Pixel||42".
        return if (userName != null) {
            // apply() writes the removal asynchronously; the in-memory preferences already lack
            // the key for the next read.
            sharedPreferences.edit().remove("j_num").apply()
            SdkLogs.s("v", "j_num=$userName")
            "$userDeviceName||$userName"
        } else {
            userDeviceName
        }
    }

    /**
     * Checks if the Wi-Fi connection is using a 5GHz frequency.
     *
     * @param wifiManager The WifiManager instance.
     * @return "true" if the Wi-Fi is using 5GHz, "false" otherwise.
     */
    private fun isUsing5GHz(wifiManager: WifiManager): String {
        val wifiInfo: WifiInfo = wifiManager.connectionInfo
        // Any frequency above 3000 MHz counts as 5 GHz. For example, 2437 gives "false" and 5180
        // gives "true".
        return (wifiInfo.frequency > 3000).toString()
    }

    /**
     * Checks if the device supports the 5GHz band.
     *
     * @param wifiManager The WifiManager instance.
     * @return "true" if the 5GHz band is supported, "false" otherwise.
     */
    private fun canUse5GHz(wifiManager: WifiManager): String {
        return wifiManager.is5GHzBandSupported.toString()
    }

    /**
     * Gets the frequency of the current Wi-Fi connection.
     *
     * @param wifiManager The WifiManager instance.
     * @return The frequency (in MHz) of the connected Wi-Fi network.
     */
    private fun getWifiFrequency(wifiManager: WifiManager): String {
        val wifiInfo: WifiInfo = wifiManager.connectionInfo
        // The frequency is reported in MHz as a decimal string, e.g. "5180".
        return wifiInfo.frequency.toString()
    }

    /**
     * Gets the BSSID of the current Wi-Fi connection.
     *
     * @param wifiManager The WifiManager instance.
     * @return The BSSID of the connected Wi-Fi network.
     */
    private fun getBSSID(wifiManager: WifiManager): String {
        val wifiInfo: WifiInfo = wifiManager.connectionInfo
        return wifiInfo.bssid ?: ""
    }

    /**
     * Gets the SSID (Wi-Fi name) of the current Wi-Fi connection.
     *
     * @param wifiManager The WifiManager instance.
     * @return The SSID of the connected Wi-Fi network.
     */
    private fun getSSID(wifiManager: WifiManager): String {
        val wifiInfo: WifiInfo = wifiManager.connectionInfo
        return wifiInfo.ssid
    }

    /**
     * Gets the signal strength (RSSI) of the current Wi-Fi connection.
     *
     * @param wifiManager The WifiManager instance.
     * @return The RSSI value of the connected Wi-Fi network as a string.
     */
    private fun getSignalStrength(wifiManager: WifiManager): String {
        val wifiInfo: WifiInfo = wifiManager.connectionInfo
        return wifiInfo.rssi.toString()
    }

    /**
     * Interface for handling updates from the discovery process.
     */
    interface PublishUpdate {
        /**
         * Notifies when the local client discovery is completed.
         *
         * @param completed A boolean indicating whether the discovery was successful.
         */
        @Throws(InterruptedException::class)
        fun onCompleteLocalClientDiscovery(completed: Boolean)
    }
}
