/*
 * Measures DNS lookup latency for each configured site against a set of DNS servers and posts one
 * result per site. check() does nothing without a config or after cancelTask(). Otherwise it picks
 * the servers, submits one task per site to a fresh thread pool and shuts that pool down without
 * waiting, so measurements finish after check() returns. Each task samples every server numSamples
 * times through NativeBridge, keeps only non-negative times, and posts them as a DNSLATENCY batch
 * while publishing an update to the listener. The cancelOverride flag is checked before each site
 * is submitted and before each sample.
 */
package ai.milera.sdk.discovery.healthhub

import ai.milera.sdk.api.BatchDiscoveryRequest
import ai.milera.sdk.api.DiscoveryRequestClass
import ai.milera.sdk.api.DnsLatencyConfig
import ai.milera.sdk.api.DnsLatencyRequest
import ai.milera.sdk.api.SiteDescription
import ai.milera.sdk.api.WixiApiConsumer
import ai.milera.sdk.discovery.utils.SdkLogs
import ai.milera.sdk.provider.WixiProviders
import ai.milera.sdk.utils.NativeBridge
import ai.milera.sdk.wixicore.WixiNetworkTransport
import android.content.Context
import java.util.concurrent.ExecutorService

class DnsLatencyCheck(
  context: Context,
  private val apiConsumer: WixiApiConsumer,
  networkTransport: WixiNetworkTransport,
  private val dnsLatencyConfig: DnsLatencyConfig?,
  listener: HealthCheckListener
) : HealthCheck<DnsLatencyRequest>(
  context, networkTransport, listener) {
  private var executorService: ExecutorService? = null
  /**
   * Only cancelTask() sets this here, and nothing here sets it back to false, so one cancel stops
   * this instance for good.
   */
  var cancelOverride = false

  fun cancelTask() {
    cancelOverride = true

    // Interrupts a pool that is still measuring; once postLatencies has cleared the field, only
    // the flag stops the remaining samples.
    executorService?.let {
      if(!it.isShutdown) {
        it.shutdownNow()
      }
    }
  }

  override val description: String
    get() = "Health_Tech_3"

  override fun check() {
    SdkLogs.s(description, "started")

    if(!cancelOverride) {
      dnsLatencyConfig?.let {
        postLatencies(it)
      }
    }
  }

  private fun postLatencies(config: DnsLatencyConfig) {
    // Configured servers win when non-empty; otherwise the transport's local DNS servers are used,
    // and if none of them is a non-empty string the return leaves postLatencies without measuring
    // anything.
    var dnsServers: List<CharSequence> = config.dnsServers?.takeIf { it.isNotEmpty() } ?: let {
      val localPingServers = networkTransport.getLocalDnsServers()
      if (localPingServers.any { it.isNotEmpty() }) localPingServers.toList()
      else {
        SdkLogs.e(description, "no local servers found")
        return
      }
    }
    postLatencies(config.sitesDescription, dnsServers, config.numSamples)
  }

  override fun postData(data: DnsLatencyRequest) {

    // Called from pool threads once per site, so each site is posted as its own batch holding one
    // request.
    var dnsLatencyRequest: BatchDiscoveryRequest = BatchDiscoveryRequest(
      requestClass = DiscoveryRequestClass.DNSLATENCY,
      healthTech3List = listOf(data)
    )
    apiConsumer.batch(batchRequest = dnsLatencyRequest)

    publishUpdate("Posted $description data: $data")
  }

  private fun postLatencies(
    sites: List<SiteDescription>,
    dnsServers: List<CharSequence>,
    numSamples: Int = 1) {
    // Measure each site's DNS latency on a thread pool
    executorService = WixiProviders.provideThreadPool()
    // Sites are skipped once cancelled, and an empty site list posts nothing.
    sites.forEach { site ->
      if(!cancelOverride) {
          executorService?.execute {
            val evalSite: SiteDescription = site
            val latencies = getLatencies(evalSite, dnsServers, numSamples)
            val data = DnsLatencyRequest(site.hostname, latencies)
            postData(data)
          }
      }
    }

    executorService?.let { es ->
      // shutdown executor once submitted
      if (!es.isShutdown) {
        // shutdown() stops new submissions but lets queued site tasks run on, and clearing the
        // field means cancelTask() no longer reaches this pool.
        es.shutdown()
      }
      executorService = null
    }

    if(!cancelOverride) {
        // Logged once all sites are submitted, not when their measurements end.
        SdkLogs.s(description, "completed")
    }
  }

  private fun getLatencies(site: SiteDescription,
                   dnsServers: List<CharSequence>,
                   numSamples: Int
  ) : List<Float> {
    // Example: two servers and numSamples 3 give up to six values, grouped by server in the given
    // order; failed samples are left out, so the list can be empty.
    val latencies = mutableListOf<Float>()
    site.hostname.also { hostname ->
      dnsServers.forEach { dnsServer ->
          repeat(numSamples) {
            // Checked per sample, so cancelTask() stops further native calls partway through a
            // site.
            if(!cancelOverride) {
                val latency = getLatency(hostname, dnsServer)
                if (latency >= 0) {
                  latencies.add(latency)
                }
              }
          }
      }
    }

    return latencies
  }

  private fun getLatency(hostname: CharSequence, dnsServer: CharSequence): Float {
    // -1 marks a failed lookup, which getLatencies drops.
    var latency = -1f
    // Any Throwable, including errors raised by the native library, is caught and turns this
    // sample into -1.
    try {
      latency = NativeBridge.getDnsLatency(hostname.toString(), dnsServer.toString())
    } catch (e: Throwable) {
      SdkLogs.e(description, "encountered exception", e)
      SdkLogs.s(description, "aborting due to exception")
    }
    return latency
  }
}
