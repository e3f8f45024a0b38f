/*
 * Holds the TCP connection test settings that Gson reads from snake_case JSON keys; the Kotlin
 * property names differ from those keys, so any rename must keep the annotations.
 */
package ai.milera.sdk.api

import com.google.gson.annotations.SerializedName

data class TcpConnectionConfig(
        @SerializedName("active")
        val active: Boolean,

        @SerializedName("timeout")
        val timeout: Int,

        @SerializedName("num_samples")
        val numSamples: Int,

        @SerializedName("resolve_dns_name")
        val resolveDnsName: Boolean,

        @SerializedName("sites_description")
        val sitesDescription: List<SiteDescription>)
