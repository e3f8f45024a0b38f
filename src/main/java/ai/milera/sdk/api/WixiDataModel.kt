/*
 * Holds helpers for the discovery request model. They classify request classes as health or
 * discovery and merge two batch requests list by list. They also summarize list sizes for logs,
 * build single-technique batch requests and normalize the geoip ASN and country code. mergedClass
 * looks only at the receiver's requestClass. merge takes the class to use as a separate argument,
 * so the caller decides which class a merged batch carries.
 */
package ai.milera.sdk.api

import ai.milera.sdk.wixicore.WixiCategory
import java.util.LinkedList

/**
 * Only these five classes count as health. Every other class, including MERGED_DISCOVERY, gives
 * false.
 */
fun DiscoveryRequestClass.isHealth(): Boolean =
    when (this) {
        DiscoveryRequestClass.ISPINFO,
        DiscoveryRequestClass.DNSLATENCY,
        DiscoveryRequestClass.TCPCONNECTIONTIME,
        DiscoveryRequestClass.NETWORKSPEED,
        DiscoveryRequestClass.MERGED_HEALTH -> true
        else -> false
    }

/**
 * Health classes map to HealthCheck and all other classes map to Discovery.
 */
internal fun DiscoveryRequestClass.category(): WixiCategory =
    if (isHealth()) {
        WixiCategory.HealthCheck
    } else {
        WixiCategory.Discovery
    }

/**
 * Only the receiver's requestClass is checked, so merging a health batch into a discovery batch
 * still gives MERGED_DISCOVERY.
 */
internal fun BatchDiscoveryRequest.mergedClass(): DiscoveryRequestClass =
    if (requestClass.isHealth()) {
        DiscoveryRequestClass.MERGED_HEALTH
    } else {
        DiscoveryRequestClass.MERGED_DISCOVERY
    }

/**
 * Builds a new request in which each list holds the receiver's items followed by the incoming
 * ones. Duplicates are kept, and the given requestClass replaces the classes of both inputs.
 */
internal fun BatchDiscoveryRequest.merge(
    incoming: BatchDiscoveryRequest,
    requestClass: DiscoveryRequestClass
): BatchDiscoveryRequest {
    return BatchDiscoveryRequest(
        tech1List = combineLists(this.tech1List, incoming.tech1List),
        tech2List = combineLists(this.tech2List, incoming.tech2List),
        tech3List = combineLists(this.tech3List, incoming.tech3List),
        tech4List = combineLists(this.tech4List, incoming.tech4List),
        tech5List = combineLists(this.tech5List, incoming.tech5List),
        tech6List = combineLists(this.tech6List, incoming.tech6List),
        tech7List = combineLists(this.tech7List, incoming.tech7List),
        tech8List = combineLists(this.tech8List, incoming.tech8List),
        tech9List = combineLists(this.tech9List, incoming.tech9List),
        tech11List = combineLists(this.tech11List, incoming.tech11List),
        tech12List = combineLists(this.tech12List, incoming.tech12List),
        healthTech1List = combineLists(this.healthTech1List, incoming.healthTech1List),
        healthTech2List = combineLists(this.healthTech2List, incoming.healthTech2List),
        healthTech3List = combineLists(this.healthTech3List, incoming.healthTech3List),
        healthTech4List = combineLists(this.healthTech4List, incoming.healthTech4List),
        healthTech5List = combineLists(this.healthTech5List, incoming.healthTech5List),
        requestClass = requestClass
    )
}

/**
 * Returns null only when both inputs are null. Otherwise it returns a new list with first's items
 * and then second's. For example, null and [a] give [a], and [a] and [a] give [a, a].
 */
internal fun <T> combineLists(first: List<T>?, second: List<T>?): List<T>? {
    if (first == null && second == null) {
        return null
    }
    val result = LinkedList<T>()
    if (first != null) {
        result.addAll(first)
    }
    if (second != null) {
        result.addAll(second)
    }
    return result
}

/**
 * Only non-null lists appear, with no separators between entries. For example, two bonjour entries
 * and an empty healthTech1List give "tech3[2]healthtech1[0]". An empty list still shows [0], and a
 * request with all lists null gives "".
 */
internal fun BatchDiscoveryRequest.summary(): String {
    val sb = StringBuilder()
    this.tech1List?.let { sb.append("tech1[${it.size}]") }
    this.tech2List?.let { sb.append("tech2[${it.size}]") }
    this.tech3List?.let { sb.append("tech3[${it.size}]") }
    this.tech4List?.let { sb.append("tech4[${it.size}]") }
    this.tech5List?.let { sb.append("tech5[${it.size}]") }
    this.tech6List?.let { sb.append("tech6[${it.size}]") }
    this.tech7List?.let { sb.append("tech7[${it.size}]") }
    this.tech8List?.let { sb.append("tech8[${it.size}]") }
    this.tech9List?.let { sb.append("tech9[${it.size}]") }
    this.tech11List?.let { sb.append("tech11[${it.size}]") }
    this.tech12List?.let { sb.append("tech12[${it.size}]") }
    this.healthTech1List?.let { sb.append("healthtech1[${it.size}]") }
    this.healthTech2List?.let { sb.append("healthtech2[${it.size}]") }
    this.healthTech3List?.let { sb.append("healthtech3[${it.size}]") }
    this.healthTech4List?.let { sb.append("healthtech4[${it.size}]") }
    this.healthTech5List?.let { sb.append("healthtech5[${it.size}]") }
    return sb.toString()
}

/**
 * Each constructTechN helper sets one list and its matching request class, and leaves the
 * remaining lists at their defaults.
 */
internal fun constructTech3BatchRequest(
    list: List<BonjourRequest>
): BatchDiscoveryRequest {
    return BatchDiscoveryRequest(
        tech3List = list,
        requestClass = DiscoveryRequestClass.BONJOUR
    )
}

internal fun constructTech4BatchRequest(
    list: List<NetbiosRequest>
): BatchDiscoveryRequest {
    return BatchDiscoveryRequest(
        tech4List = list,
        requestClass = DiscoveryRequestClass.NETBIOSINFO
    )
}

internal fun constructTech5BatchRequest(
    list: List<LlmnrRequest>
): BatchDiscoveryRequest {
    return BatchDiscoveryRequest(
        tech5List = list,
        requestClass = DiscoveryRequestClass.LLMNRINFO
    )
}

internal fun constructTech7BatchRequest(
    list: List<RouterRequest>
): BatchDiscoveryRequest {
    return BatchDiscoveryRequest(
        tech7List = list,
        requestClass = DiscoveryRequestClass.ROUTER
    )
}

internal fun constructTech9BatchRequest(
    list: List<ReverseDnsRequest>
): BatchDiscoveryRequest {
    return BatchDiscoveryRequest(
        tech9List = list,
        requestClass = DiscoveryRequestClass.REVERSEDNS
    )
}

/**
 * let is called on the nullable string itself, so a null or empty ASN gives "AS0". Any other value
 * is prefixed, so an asn of 100 gives "AS100".
 */
internal fun GeoIpResponse.getAsn() = this.dnsInfo?.asn?.toString().let {
    if (it.isNullOrEmpty()) {
        "AS0"
    } else {
        "AS$it"
    }
}

/**
 * A null or empty country code becomes "ZZ". Any other value is returned unchanged, with no case
 * change or validation.
 */
internal fun GeoIpResponse.getCC() = this.dnsInfo?.countryCode.let {
    if (it.isNullOrEmpty()) {
        "ZZ"
    } else {
        it
    }
}
