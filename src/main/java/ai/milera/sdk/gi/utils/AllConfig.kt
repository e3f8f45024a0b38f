/*
 * Maps a fixed set of device configuration names to JSON files in the Android assets and loads
 * their text on demand. The names are string constants, most paired with an ad_-prefixed variant,
 * and are gathered into a private set that acts as an allow-list. getResource checks a shared
 * in-memory cache first, then the allow-list, and then reads "<name>.json" from the assets,
 * caching only reads that succeed. All state lives in the companion object, so it is shared by the
 * whole process rather than held per instance.
 */
package ai.milera.sdk.gi.utils

import ai.milera.sdk.discovery.utils.SdkLogs
import android.content.Context
import java.io.BufferedReader
import java.io.InputStream
import kotlin.io.readText

/**
 * Log tag passed to SdkLogs when reading an asset fails in getResource.
 */
private const val TAG = "AllConfig"

/**
 * Each value is also the base name of its asset file, because getResource appends ".json", so
 * "dlink" loads "dlink.json".
 */
const val ARRIS_TG1682G = "arris_tg1682g"
const val AD_ARRIS_TG1682G = "ad_arris_tg1682g"
const val DLINK = "dlink"
const val AD_DLINK = "ad_dlink"
const val HUAWEI = "huawei"
const val AD_HUAWEI = "ad_huawei"
const val LINKSYS = "linksys"
const val AD_LINKSYS = "ad_linksys"
const val NETGEAR = "netgear"
const val AD_NETGEAR = "ad_netgear"
const val NETGEAR_24GHZ = "netgear_24ghz"
const val AD_NETGEAR_24GHZ = "ad_netgear_24ghz"
const val SAGEMCOM_FAST3864AC = "sagemcom_fast3864ac"
const val AD_SAGEMCOM_FAST3864AC = "ad_sagemcom_fast3864ac"
const val SAGEMCOM_FAST3864V2 = "sagemcom_fast3864v2"
const val AD_SAGEMCOM_FAST3864V2 = "ad_sagemcom_fast3864v2"
const val SAGEMCOM_FAST3864V3AC = "sagemcom_fast3864v3ac"
const val AD_SAGEMCOM_FAST3864V3AC = "ad_sagemcom_fast3864v3ac"
const val SAGEMCOM_FAST3864V3OP = "sagemcom_fast3864v3op"
const val AD_SAGEMCOM_FAST3864V3OP = "ad_sagemcom_fast3864v3op"
const val SAGEMCOM_FAST3864V3HP = "sagemcom_fast3864v3hp"
const val AD_SAGEMCOM_FAST3864V3HP = "ad_sagemcom_fast3864v3hp"
/**
 * Unlike the other names, this value contains a space, and the space carries into the asset file
 * name it loads.
 */
const val SAGEMCOM_FAST5366TN = "sagemcom_fast5366 tn"
const val AD_SAGEMCOM_FAST5366TN = "ad_sagemcom_fast5366 tn"
const val TP_LINK_TL_WR841N = "tp_link_tl_wr841n"
const val AD_TP_LINK_TL_WR841N = "ad_tp_link_tl_wr841n"
const val VODAFONE_REVOLUTION = "vodafone_revolution"
const val AD_VODAFONE_REVOLUTION = "ad_vodafone_revolution"
/**
 * This is the only name without an ad_-prefixed counterpart.
 */
const val ZTE = "zte"

/**
 * AllConfig gives access to the json files used to define a device.
 */
class AllConfig {
    /**
     * Both the allow-list and the cache are static here, so every caller sees the same cached
     * strings.
     */
    companion object {

        /**
         * The resources that are returned for this library.
         */
        private val allResources = hashSetOf(
            ARRIS_TG1682G,
            AD_ARRIS_TG1682G,
            DLINK,
            AD_DLINK,
            HUAWEI,
            AD_HUAWEI,
            LINKSYS,
            AD_LINKSYS,
            NETGEAR,
            AD_NETGEAR,
            NETGEAR_24GHZ,
            AD_NETGEAR_24GHZ,
            SAGEMCOM_FAST3864AC,
            AD_SAGEMCOM_FAST3864AC,
            SAGEMCOM_FAST3864V2,
            AD_SAGEMCOM_FAST3864V2,
            SAGEMCOM_FAST3864V3AC,
            AD_SAGEMCOM_FAST3864V3AC,
            SAGEMCOM_FAST3864V3OP,
            AD_SAGEMCOM_FAST3864V3OP,
            SAGEMCOM_FAST3864V3HP,
            AD_SAGEMCOM_FAST3864V3HP,
            SAGEMCOM_FAST5366TN,
            AD_SAGEMCOM_FAST5366TN,
            TP_LINK_TL_WR841N,
            AD_TP_LINK_TL_WR841N,
            VODAFONE_REVOLUTION,
            AD_VODAFONE_REVOLUTION,
            ZTE
        )

        /**
         * Checks that a resource exists in this library
         *
         * @param resourceName: name of the resource
         * @return bool
         */
        fun contains(resourceName: String): Boolean {
            // This is an exact, case-sensitive match, so "DLINK" or "dlink.json" returns false.
            return allResources.contains(resourceName)
        }

        /**
         * To allow caching between instances
         */
        private val cache = HashMap<String, String>()

        /**
         * Retrieve one of the resources.
         *
         * @param resourceName the resource you are looking for
         * @param context the Android context
         * @return the json definition for this device, or null if not found.
         */
        fun getResource(resourceName: String, context: Context): String? {
            // Locking on the cache makes each lookup-and-load atomic, so two threads asking for
            // the same name never both read the asset, at the cost of serialising all reads.
            synchronized(cache) {
                // A cached hit returns before the allow-list check, which is sound because only
                // allowed names are ever stored.
                cache[resourceName]?.let { return it }
                // Unknown names return null without touching the assets.
                if (!contains(resourceName)) {
                    return null
                }

                var stream: InputStream? = null
                var streamReader: BufferedReader? = null

                var theString: String? = null

                try {
                    stream = context.assets.open("$resourceName.json")
                    streamReader = stream.bufferedReader()
                    // The whole file is read into one string using bufferedReader's default UTF-8
                    // charset.
                    theString = streamReader.readText()
                } catch (e: Exception) {
                    // Any failure, such as a missing asset, is only logged, and theString stays
                    // null.
                    SdkLogs.e(TAG, "encountered exception", e)
                } finally {
                    // Each close has its own try, so a failure closing the reader does not stop
                    // the stream from being closed.
                    streamReader?.let {
                        try {
                            it.close()
                        } catch (ignored: Exception) {
                        }
                    }
                    stream?.let {
                        try {
                            it.close()
                        } catch (ignored: Exception) {
                        }
                    }
                }
                // store for later
                theString?.let { cache[resourceName] = it }
                // A null result is not cached, so a name whose read failed is retried on the next
                // call.
                return theString
            }
        }
    }
}
