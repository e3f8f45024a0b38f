package ai.milera.sdk.discovery.discoveryhub

import ai.milera.sdk.api.BatchDiscoveryRequest
import ai.milera.sdk.api.DiscoveryRequestClass
import ai.milera.sdk.api.PingRequest
import ai.milera.sdk.api.WixiApiConsumer
import ai.milera.sdk.discovery.utils.SdkLogs
import ai.milera.sdk.wixicore.WixiNetworkTransport

import android.content.Context

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.InetAddress
import java.util.LinkedList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit

/**
 * Pings hosts .1 to .254 on the gateway's /24 in parallel. Each reachable host is sent as its own
 * PING batch and passed to newPingDeviceAvailable.
 */
class PingSweep(
    val applicationContext: Context, // Context of the application
    val apiConsumer: WixiApiConsumer, // WixiApiConsumer for API calls
    val networkTransport: WixiNetworkTransport, // WixiNetworkTransport for network operations
    val executorService: ExecutorService, // Thread pool executor service
    val publishUpdateCallback: PublishUpdate, // Callback interface for publishing updates
) {

    /**
     * Set by cancelPingSweep; sweepForDevices does not read it.
     */
    private var isCancelled: Boolean = false

    /**
     * Interface to define the callbacks for the ping sweep process.
     */
    interface PublishUpdate {
        /**
         * Called when a new device with the provided details is found.
         *
         * @param deviceDetails Details of the found device.
         */
        fun newPingDeviceAvailable(deviceDetails: String)

        /**
         * Called when the ping sweep process is complete.
         *
         * @param completed Status of the completion (true if successful, false otherwise).
         */
        fun onCompletePingSweep(completed: Boolean)
    }

    /**
     * Performs a ping sweep operation to find devices in the network.
     */
    fun sweepForDevices() {
        // Get the gateway IP address
        val hostAddress = networkTransport.getGatewayIp()
        // Construct the list of subnet IP addresses
        val subnetList = constructSubnetList(hostAddress)
        // Latch to wait for completion of all pings
        val latch = CountDownLatch(subnetList.size)

        // One task per address is queued. How many run at once depends on the pool that is passed
        // in.
        subnetList.forEach { ipAddress ->
            executorService.execute {
                // An exception from the lookup or ping leaves this false, so the host is treated
                // as unreachable.
                var isReachable = false
                try {
                    // Ping the IP address
                    isReachable = InetAddress.getByName(ipAddress)?.isReachable(pingTimeoutMillis) ?: false
                } catch (_: Exception) {
                    // Catch any pinging exceptions
                }
                // The network send and MAC lookup run on the pool thread before the latch counts
                // down.
                if (isReachable) {
                    SdkLogs.s("Tech_1", "Found - $ipAddress")
                    val pingRequest = sendPingData(ipAddress)
                    // Publish update for found device
                    publishUpdateCallback.newPingDeviceAvailable(pingRequest.toString())
                }
                // Counted down for every address, reachable or not, so the latch reaches zero once
                // all tasks have finished.
                latch.countDown() // Count down the latch
            }
        }

        // Only a non-interrupt exception from await sets false. An interrupt or a timeout still
        // reports true.
        var status = true // Assume success until proven otherwise
        try {
            // 50 seconds is an upper bound; a pending count after this means results can still
            // arrive after onCompletePingSweep.
            latch.await(50, TimeUnit.SECONDS) // Wait for all pings to complete or timeout
        } catch (e: InterruptedException) {
            SdkLogs.e("Tech_1", "was interrupted", e)
        } catch (e: Exception) {
            SdkLogs.e("Tech_1", "encountered exception", e)
            status = false
        } finally {
            // Runs in finally, so the completion callback fires exactly once per sweep.
            if (latch.count == 0L) {
                SdkLogs.s("Tech_1", "completed all items")
            } else {
                SdkLogs.s("Tech_1", "did not finish ${latch.count} items")
            }
            // Publish update when ping sweep is complete
            publishUpdateCallback.onCompletePingSweep(status)
        }
    }

    /**
     * Sends ping data to the server.
     *
     * @param ipAddress IP address of the device to ping.
     */
    private fun sendPingData(ipAddress: String): PingRequest {
        // Get the MAC address associated with the given IP address
        val macAddress = lookupMacByIP(ipAddress)

        // The same object is both sent to the API and returned, so its toString is what
        // newPingDeviceAvailable receives.
        val pingRequest = PingRequest(
            ip = ipAddress,
            mac = macAddress
        )

        // Create a BatchDiscoveryRequest object for the ping request
        val batchDiscoveryRequest = BatchDiscoveryRequest(
            requestClass = DiscoveryRequestClass.PING,
            tech1List = listOf(pingRequest)
        )

        // Send the batch discovery request
        apiConsumer.batch(batchDiscoveryRequest)

        SdkLogs.s("Tech_1", "Found - ip = $ipAddress and mac = $macAddress")
        return pingRequest
    }

    /**
     * Checks if a given ARP table entry has a valid MAC address.
     *
     * @param ipNeighLine The output line from the ARP table command.
     * @return true if the line contains a valid MAC address, false otherwise.
     */
    private fun macAddressIsValid(ipNeighLine: String): Boolean {
        // Lines in FAILED or INCOMPLETE state have no usable MAC address and are skipped.
        return ipNeighLine.contains("REACHABLE") ||
                ipNeighLine.contains("STALE") ||
                ipNeighLine.contains("NOARP") ||
                ipNeighLine.contains("PERMANENT")
    }

    /**
     * Looks up the MAC address for a given IP address using the ARP table.
     *
     * @param ipAddress The IP address to look up.
     * @return The MAC address associated with the IP address, or a space if not found.
     */
    private fun lookupMacByIP(ipAddress: String): String {
        // Execute the 'ip neigh' command to get the ARP table
        val process = Runtime.getRuntime().exec("ip neigh")
        val inputStream = BufferedReader(InputStreamReader(process.inputStream))
        val errorStream = BufferedReader(InputStreamReader(process.errorStream))

        try {
            inputStream.readLines().forEach { line ->
                if (macAddressIsValid(line)) {
                    val elements = line.split("\\s+".toRegex())
                    if (elements.size > 4 && elements[0] == ipAddress) {
                        // Returning from inside forEach still runs the finally block, so the
                        // streams are closed and the process destroyed.
                        return elements[4]
                    }
                }
            }

            // Read error stream for debugging
            errorStream.forEachLine { line ->
                SdkLogs.e("Tech_1", line)
            }
        } finally {
            inputStream.close()
            errorStream.close()
            process.destroy()
        }

        SdkLogs.e("Tech_1", "Failed to find $ipAddress in ARP table")
        // A single space, not null or empty, is the "not found" value that reaches PingRequest.
        return " "
    }

    /**
     * Cancels the ping sweep operation.
     */
    fun cancelPingSweep() {
        isCancelled = true
    }

    companion object {
        /**
         * Time per host passed to isReachable, in milliseconds.
         */
        private const val pingTimeoutMillis = 2000 // Timeout for ping operation (2 seconds)

        /**
         * Constructs a list of IP addresses in the subnet of the provided host address.
         *
         * @param hostIpAddress The IP address of the host device.
         * @return A list of IP addresses in the subnet.
         */
        private fun constructSubnetList(hostIpAddress: String): List<String> {
            val lastDotIndex = hostIpAddress.lastIndexOf(".")

            // With no dot there is nothing to sweep. The latch then has count 0 and the sweep
            // completes at once.
            if (lastDotIndex == -1) {
                return emptyList()
            }

            val subnet = hostIpAddress.substring(0, lastDotIndex)

            val ipList = LinkedList<String>()
            // .0 and .255 are skipped as the network and broadcast addresses of a /24; the gateway
            // itself is included.
            for (i in 1..254) { // Host addresses .1 to .254 of the subnet
                ipList.add("$subnet.$i")
            }
            return ipList
        }
    }
}
