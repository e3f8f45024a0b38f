// Stand-in for com.github.druk.rx2dnssd.Rx2Dnssd (rx2dnssd, not served): DNS-SD browse, resolve and address
// queries as RxJava 2 streams, done by JmDNS (org.jmdns:jmdns) over multicast DNS.
package com.github.druk.rx2dnssd

import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.FlowableTransformer

import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.util.concurrent.TimeUnit

import javax.jmdns.JmDNS
import javax.jmdns.ServiceEvent
import javax.jmdns.ServiceInfo
import javax.jmdns.ServiceListener
import javax.jmdns.ServiceTypeListener

abstract class Rx2Dnssd {
    private var jmdns: JmDNS? = null
    private var users = 0

    /** One JmDNS for all running streams, opened by the first and closed after the last. */
    @Synchronized
    private fun open(): JmDNS {
        if (users++ == 0) {
            onStart()
            jmdns = JmDNS.create(localAddress())
        }
        return jmdns!!
    }

    @Synchronized
    private fun release() {
        if (--users == 0) {
            jmdns?.close()
            jmdns = null
            onStop()
        }
    }

    protected open fun onStart() {}

    protected open fun onStop() {}

    /**
     * Services of regType ("_http._tcp") in domain ("local."). The meta type "_services._dns-sd._udp"
     * yields the announced service types: serviceName "_http", regType "_tcp.local.".
     */
    fun browse(regType: String, domain: String): Flowable<BonjourService> {
        val dom = domain.trimEnd('.') + "."
        return Flowable.create<BonjourService>({ emitter ->
            val dns = open()
            if (regType == META_QUERY) {
                val listener = object : ServiceTypeListener {
                    override fun serviceTypeAdded(event: ServiceEvent) {
                        val type = event.type.removeSuffix(dom).trimEnd('.')
                        val dot = type.lastIndexOf('.')
                        if (dot > 0) emitter.onNext(BonjourService(type.substring(0, dot), type.substring(dot + 1) + "." + dom, dom))
                    }

                    override fun subTypeForServiceTypeAdded(event: ServiceEvent) {}
                }
                dns.addServiceTypeListener(listener)
                emitter.setCancellable { dns.removeServiceTypeListener(listener); release() }
            } else {
                val type = "$regType.$dom"
                val listener = object : ServiceListener {
                    override fun serviceAdded(event: ServiceEvent) {
                        emitter.onNext(BonjourService(event.name, "$regType.", dom))
                    }

                    // Removals are ignored here, so browse never reports a service going away,
                    // whereas rx2dnssd's browse also emits a service once it is lost, marked by
                    // isLost().
                    override fun serviceRemoved(event: ServiceEvent) {}

                    override fun serviceResolved(event: ServiceEvent) {}
                }
                dns.addServiceListener(type, listener)
                emitter.setCancellable { dns.removeServiceListener(type, listener); release() }
            }
        }, BackpressureStrategy.BUFFER)
    }

    /** Adds host name, port and TXT records (SRV and TXT queries); services that don't answer are dropped. */
    fun resolve(): FlowableTransformer<BonjourService, BonjourService> = FlowableTransformer { upstream ->
        upstream.flatMap { service ->
            withInfo(service) { info ->
                val txt = HashMap<String, String>()
                info.propertyNames.toList().forEach { txt[it] = info.getPropertyString(it) ?: "" }
                service.copy(hostname = info.server, port = info.port, txtRecords = txt)
            }
        }
    }

    /** Adds the IPv4 and IPv6 addresses of the service's host (A and AAAA queries). */
    fun queryIPRecords(): FlowableTransformer<BonjourService, BonjourService> = FlowableTransformer { upstream ->
        upstream.flatMap { service ->
            withInfo(service) { info ->
                service.copy(inet4Address = info.inet4Addresses.firstOrNull(), inet6Address = info.inet6Addresses.firstOrNull())
            }
        }
    }

    private fun withInfo(service: BonjourService, map: (ServiceInfo) -> BonjourService): Flowable<BonjourService> =
        Flowable.defer {
            val dns = open()
            try {
                val info = dns.getServiceInfo(service.regType + service.domain, service.serviceName, TIMEOUT_MS)
                if (info == null) Flowable.empty() else Flowable.just(map(info))
            } finally {
                release()
            }
        }

    private fun localAddress(): InetAddress? = NetworkInterface.getNetworkInterfaces()?.toList()
        ?.filter { it.isUp && !it.isLoopback && it.supportsMulticast() }
        ?.flatMap { it.inetAddresses.toList() }
        ?.firstOrNull { it is Inet4Address && it.isSiteLocalAddress }

    companion object {
        private const val META_QUERY = "_services._dns-sd._udp"
        private val TIMEOUT_MS = TimeUnit.SECONDS.toMillis(3)
    }
}
