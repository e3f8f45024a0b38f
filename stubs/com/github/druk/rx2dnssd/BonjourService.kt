// Stand-in for com.github.druk.rx2dnssd.BonjourService (rx2dnssd, not served): a DNS-SD service as browsed,
// resolved and given its addresses. Only the members the SDK reads.
package com.github.druk.rx2dnssd

import java.net.Inet4Address
import java.net.Inet6Address

class BonjourService(
    val serviceName: String,
    val regType: String,
    val domain: String,
    val hostname: String? = null,
    val port: Int = 0,
    val txtRecords: Map<String, String> = emptyMap(),
    val inet4Address: Inet4Address? = null,
    val inet6Address: Inet6Address? = null
) {
    internal fun copy(
        hostname: String? = this.hostname,
        port: Int = this.port,
        txtRecords: Map<String, String> = this.txtRecords,
        inet4Address: Inet4Address? = this.inet4Address,
        inet6Address: Inet6Address? = this.inet6Address
    ) = BonjourService(serviceName, regType, domain, hostname, port, txtRecords, inet4Address, inet6Address)

    override fun toString() = "BonjourService($serviceName.$regType$domain, $hostname:$port)"
}
