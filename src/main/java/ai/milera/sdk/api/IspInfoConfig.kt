/*
 * Reads a config from JSON: an active flag, an integer timeout and a DNS resolver host name.
 */
package ai.milera.sdk.api

import com.google.gson.annotations.SerializedName

data class IspInfoConfig(
    @SerializedName("active")
    val active: Boolean,
    @SerializedName("timeout")
    val timeout: Int,
    @SerializedName("dns_resolver_hostname")
    val dnsResolverName: String
)
