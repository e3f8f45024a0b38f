/*
 * Sweeps the local subnet with reverse DNS (PTR) lookups sent to the gateway and uploads every
 * host name it finds as one batch. resolve takes a multicast lock, builds the address list and
 * calls enqueue, which blocks the caller until every per-address ResolveAndUpload task has counted
 * down a shared latch or 25 seconds pass. The tasks add results to a synchronized list shared with
 * enqueue. After the wait, enqueue releases the lock, sends the list, shuts the executor down and
 * reports through PublishUpdate, so later resolve calls on the same instance skip enqueue.
 */
package ai.milera.sdk.discovery.discoveryhub

import ai.milera.sdk.api.ReverseDnsRequest
import ai.milera.sdk.api.WixiApiConsumer
import ai.milera.sdk.api.constructTech9BatchRequest
import ai.milera.sdk.discovery.utils.SdkLogs
import ai.milera.sdk.provider.WixiProviders
import ai.milera.sdk.wixicore.WixiNetworkTransport
import android.content.Context
import android.net.wifi.WifiManager
import android.text.TextUtils
import java.net.InetAddress
import java.util.Collections
import java.util.LinkedList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import org.xbill.DNS.Lookup
import org.xbill.DNS.PTRRecord
import org.xbill.DNS.Record
import org.xbill.DNS.ReverseMap
import org.xbill.DNS.SimpleResolver
import org.xbill.DNS.Type

class ReverseDnsManager(
    private val context: Context,
    private val apiConsumer: WixiApiConsumer,
    private val networkTransport: WixiNetworkTransport,
    private val publishUpdate: PublishUpdate,
    private val executorService: ExecutorService = WixiProviders.provideThreadPool(32)
) {
    /**
     * Track multicast lock for cleaning up
     */
    private var multicastLock: WifiManager.MulticastLock? = null

    @Throws(InterruptedException::class)
    fun resolve() {
        val wifiManager =
            context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        if (wifiManager != null) {
            // Hold a multicast lock while resolving, replacing any previous one
            val newLock = wifiManager.createMulticastLock(this.javaClass.name)
            // The new lock is acquired before the old one is released, so multicast stays held
            // with no gap between them.
            newLock.setReferenceCounted(true)
            newLock.acquire()
            multicastLock?.release()
            multicastLock = newLock
        }

        val thislocalIp = networkTransport.getLocalIpAddress()
        val gatewayIP = networkTransport.getGatewayIp()
        val subnetList = constructSubnetList(thislocalIp)
        // After an earlier sweep or cancel the executor is shut down, so nothing is submitted and
        // PublishUpdate is not called.
        if (!executorService.isShutdown) {
            enqueue(gatewayIP, subnetList)
        }
    }

    @Throws(InterruptedException::class)
    fun cancel() {
        // shutdownNow interrupts running tasks and drops queued ones, which never count down, so a
        // blocked enqueue waits out its 25 seconds.
        terminate()
        publishUpdate.onDnsResolution(false)
    }

    /**
     * Runs on the caller's thread and blocks it for up to 25 seconds.
     */
    private fun enqueue(gatewayIP: String, subnetList: List<String>) {
        var isSuccessful: Boolean
        // One count per address, 254 for a full subnet.
        val countDownLatch = CountDownLatch(subnetList.size)
        // Synchronized because tasks on several pool threads add to it at the same time.
        val requestList: MutableList<ReverseDnsRequest> =
            Collections.synchronizedList(LinkedList())

        // Setup runs on a pool thread. If the gateway address cannot be parsed, the exception
        // stays in the unread Future, no tasks are submitted and the latch simply times out.
        executorService.submit {
            val gatewayAddress = InetAddress.getByName(gatewayIP)
            // A single resolver, pointed at the gateway, is shared by all tasks.
            val primaryResolver = SimpleResolver()
            primaryResolver.setAddress(gatewayAddress)
            for (ip in subnetList) {
                val transaction =
                    ResolveAndUpload(primaryResolver, ip, countDownLatch, requestList)
                executorService.submit(transaction)
            }
        }

        try {
            // The boolean that await returns is ignored; the latch count read below shows whether
            // it timed out.
            countDownLatch.await(25, TimeUnit.SECONDS)
            isSuccessful = true //TODO: return a proper value based on outcome
        } catch (e: InterruptedException) {
            SdkLogs.e(TAG, "manager was interrupted", e)
            isSuccessful = true //tolerating this scenario
        } catch (e: Exception) {
            SdkLogs.e(TAG, "manager encountered exception", e)
            isSuccessful = false
        } finally {
            // Runs whether the wait finished, timed out or was interrupted.
            multicastLock?.release()
            multicastLock = null
        }

        // Only results added by this point are sent; nothing is sent when no address produced a
        // name.
        if (requestList.isNotEmpty()) {
            val bulkRequest = constructTech9BatchRequest(requestList)
            apiConsumer.batch(bulkRequest)
            SdkLogs.s(TAG, "manager batched request with size: ${requestList.size}")
        }

        // Counts the tasks that had not finished by the deadline: with 254 addresses and 250
        // finished, this is 4.
        val remainingJobs = countDownLatch.count
        if (remainingJobs == 0L) {
            SdkLogs.s(TAG, "manager completed successfully")
        } else {
            SdkLogs.s(TAG, "manager completed with $remainingJobs unfinished job(s)")
        }

        // Interrupts unfinished lookups; the instance cannot run another sweep after this.
        executorService.shutdownNow()
        publishUpdate.onDnsResolution(isSuccessful)
    }

    private fun constructSubnetList(hostIpAddress: String): List<String> {
        // An address with no dot gives index -1, and substring then throws.
        val index = hostIpAddress.lastIndexOf(".")
        val prefix = hostIpAddress.substring(0, index)
        val ipsList = LinkedList<String>()
        // The .0 and .255 host numbers are left out.
        for (i in 1..254) {
            val ipToCheck = "$prefix.$i"
            ipsList.add(ipToCheck)
        }
        return ipsList
    }

    private fun terminate() {
        // shutdownNow is skipped only when the executor is both shut down and terminated.
        if (!executorService.isShutdown || !executorService.isTerminated) {
            executorService.shutdownNow()
        }
    }

    /**
     * Receives false from cancel, or the outcome of enqueue.
     */
    interface PublishUpdate {
        @Throws(InterruptedException::class)
        fun onDnsResolution(completed: Boolean)
    }

    /**
     * Resolves one address, adds any names to the shared list and counts down the latch exactly
     * once.
     */
    private class ResolveAndUpload(
        private val resolver: SimpleResolver,
        private val ipAddress: String,
        private val countDownLatch: CountDownLatch,
        private val requestList: MutableList<ReverseDnsRequest>
    ) : Runnable {
        override fun run() {
            try {
                /* resolve PTRs */
                val nameFromAddress = ReverseMap.fromAddress(ipAddress)
                val lookup = Lookup(nameFromAddress, Type.PTR)
                lookup.setResolver(resolver)
                val records: Array<Record>? = lookup.run()

                val resultFromLookup = lookup.result
                // Every result other than SUCCESSFUL falls through to the platform resolver.
                when (resultFromLookup) {
                    Lookup.SUCCESSFUL -> {
                        /* collect found PTRs */
                        val hostNames = LinkedList<String>()
                        records?.forEach { record ->
                            if (record is PTRRecord) {
                                val resolvedName: String = record.rdataToString()
                                /**
                                 * Records whose target is only the root name "." are skipped.
                                 */
                                if (isValidReverseDnsAddress(resolvedName)) {
                                    hostNames.add(resolvedName)
                                }
                            }
                        }

                        SdkLogs.s(
                            TAG,
                            "Found - $ipAddress"
                        )

                        // A successful lookup with no usable names adds nothing and does not try
                        // the fallback.
                        if (hostNames.isNotEmpty()) {
                            val reverseDnsRequest =
                                ReverseDnsRequest(ipAddress, hostNames)
                            add(reverseDnsRequest)
                        }
                    }
                    else -> {
                        /* fallback: try canonical hostname */
                        val inetAddress = InetAddress.getByName(ipAddress)
                        // When no name is found this returns the address text itself, which the
                        // comparison below filters out.
                        val canonicalHostName = inetAddress.canonicalHostName
                        if (!TextUtils.equals(ipAddress, canonicalHostName)) {
                            val reverseDnsRequest =
                                ReverseDnsRequest(ipAddress, listOf(canonicalHostName))
                            add(reverseDnsRequest)
                        }
                    }
                }
            } catch (e: Exception) {
                // The failure is confined to this address; other tasks keep running.
                SdkLogs.e(TAG, "encountered exception while processing $ipAddress", e)
                SdkLogs.s(TAG, "failed processing due to exception for: $ipAddress ")
            } finally {
                // Each address counts as one finished job, whether or not it resolved
                countDownLatch.countDown()
            }
        }

        private fun add(reverseDnsRequest: ReverseDnsRequest) {
            requestList.add(reverseDnsRequest)
        }

        private fun isValidReverseDnsAddress(resolvedAddress: String) = "." != resolvedAddress

    }

    companion object {
        /**
         * Log tag shared by the manager and its tasks.
         */
        private const val TAG = "Tech_9"
    }

}
