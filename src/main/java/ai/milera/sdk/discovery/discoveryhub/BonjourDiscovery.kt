/*
 * Finds DNS-SD (Bonjour) services on the local network and sends each resolved one to the API
 * consumer. start() browses the meta-query for announced service types, and onDiscovered() starts
 * a second browse for each type, which is resolved and queried for IP records before onResolved()
 * turns it into a request. Every subscription goes into one shared CompositeDisposable, so stop()
 * ends them all and then reports onComplete(true). Errors in either stream are logged and turned
 * into an empty stream, so a failure ends that stream quietly. Once stop() has disposed the
 * composite, RxJava disposes anything added later at once, so this instance cannot be restarted.
 */
package ai.milera.sdk.discovery.discoveryhub

import ai.milera.sdk.api.BatchDiscoveryRequest
import ai.milera.sdk.api.BonjourRequest
import ai.milera.sdk.api.DiscoveryRequestClass
import ai.milera.sdk.api.WixiApiConsumer
import ai.milera.sdk.discovery.utils.SdkLogs
import com.github.druk.rx2dnssd.BonjourService
import com.github.druk.rx2dnssd.Rx2Dnssd
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import org.reactivestreams.Publisher

class BonjourDiscovery(
    private val rxdnssd: Rx2Dnssd,
    private val apiConsumer: WixiApiConsumer,
    private val listener: BonjourDiscoveryListener
) {

    /**
     * Only stop() calls it here, always with true.
     */
    interface BonjourDiscoveryListener {
        fun onComplete(success: Boolean)
    }

    private val gson = Gson()
    private val disposables = CompositeDisposable()

    fun start() {
        // DNS-SD meta-query: lists the service types announced on the local network
        disposables.add(
            rxdnssd.browse("_services._dns-sd._udp", "local.")
                .subscribeOn(Schedulers.io())
                .onErrorResumeNext(Function<Throwable, Publisher<BonjourService>> { error -> Flowable.empty<BonjourService>().also { SdkLogs.e("Tech_3", "root discovery error", error) } })
                .onExceptionResumeNext(Observable.empty<BonjourService>().toFlowable(BackpressureStrategy.LATEST))
                .subscribe(this::onDiscovered)
        )
    }

    fun stop() {
        disposables.dispose()
        listener.onComplete(true)
    }

    private fun onDiscovered(t: BonjourService) {
        SdkLogs.i("Tech_3", "onDiscovered")

        // Only results whose regType starts with "_tcp" or "_udp" are browsed further,
        // using the service name plus that protocol as the type and the second part as the domain
        val typeParts = t.regType.split(".")
        val subType = typeParts[0]
        val transportProtocol = typeParts[1]

        if ("_tcp" == subType || "_udp" == subType) {
            // Example: serviceName "_http" with regType "_tcp.local." splits to ["_tcp", "local",
            // ""], so this browses "_http._tcp" in domain "local".
            val regType = "${t.serviceName}.$subType"
            // These nested subscriptions share the composite with the root browse, so a single
            // dispose() in stop() ends them all. Results arrive on the Android main thread.
            disposables.add(
                rxdnssd.browse(regType, transportProtocol)
                    .compose(rxdnssd.resolve())
                    .compose(rxdnssd.queryIPRecords())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .onErrorResumeNext(Function<Throwable, Publisher<BonjourService>> { error -> Flowable.empty<BonjourService>().also { SdkLogs.e("Tech_3", "service discovery error", error) } })
                    .onExceptionResumeNext(Observable.empty<BonjourService>().toFlowable(BackpressureStrategy.LATEST))
                    .subscribe(this::onResolved)
            )
        }
    }

    private fun onResolved(it: BonjourService) {

        val request = toBonjourRequest(it)
        SdkLogs.s("Tech_3", "onResolved - ${request.ip}")
        // Each resolved service is sent as a separate batch holding one request.
        apiConsumer.batch(
            BatchDiscoveryRequest(tech3List = listOf(request), requestClass = DiscoveryRequestClass.BONJOUR)
        )
    }

    private fun toBonjourRequest(bonjourService: BonjourService): BonjourRequest {
        // IPv4 is preferred, then IPv6; if neither is known, an empty string is sent.
        val ip = bonjourService.inet4Address?.hostAddress
            ?: bonjourService.inet6Address?.hostAddress
            ?: ""

        val txtRecordJsonObject = JsonObject()
        bonjourService.txtRecords.forEach {
            txtRecordJsonObject.addProperty(it.key, it.value)
        }
        // The same JsonObject is reused below as the "txtRecord" field of the service JSON.
        val txtRecordJson = gson.toJson(txtRecordJsonObject)

        return BonjourRequest(
            ip = ip,
            hostname = bonjourService.hostname ?: "",
            serviceType = bonjourService.regType,
            txt = txtRecordJson,
            name = bonjourService.serviceName,
            service = toJson(bonjourService, txtRecordJsonObject)
        )
    }

    /**
     * The address array holds zero, one or two entries, with IPv4 first. A missing hostname
     * becomes an empty string, as it does in toBonjourRequest.
     */
    private fun toJson(bonjourService: BonjourService, txtRecordJsonObject: JsonObject): String {
        val json = JsonObject()
        val addressArray = JsonArray()
        bonjourService.inet4Address?.let {
            addressArray.add(it.hostAddress)
        }
        bonjourService.inet6Address?.let {
            addressArray.add(it.hostAddress)
        }

        json.addProperty("name", bonjourService.serviceName)
        json.addProperty("port", bonjourService.port)
        json.addProperty("type", bonjourService.regType)
        json.addProperty("domain", bonjourService.domain)
        json.addProperty("hostName", bonjourService.hostname ?: "")
        json.add("address", addressArray)
        json.add("txtRecord", txtRecordJsonObject)
        return gson.toJson(json)
    }
}
