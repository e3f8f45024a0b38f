/*
 * Collects nearby Bluetooth LE advertisements during a fixed 30-second window and submits them as
 * a single Bluetooth batch request. start stores the adapter and queues a task on the scheduled
 * executor that begins an LE scan, unless the adapter reports it is already discovering. It also
 * schedules a second task that stops the scan and sends what was gathered. Scan callbacks feed
 * processScanResult, which keeps one BluetoothRequest per device address in an insertion-ordered
 * map. stop shuts the executor down at once, stops the scan and notifies the listener; the timed
 * path sends data but never calls the listener.
 */
package ai.milera.sdk.discovery.discoveryhub

import ai.milera.sdk.api.BatchDiscoveryRequest
import ai.milera.sdk.api.BluetoothRequest
import ai.milera.sdk.api.DiscoveryRequestClass
import ai.milera.sdk.api.WixiApiConsumer

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult

import ai.milera.sdk.discovery.utils.SdkLogs

import java.util.UUID
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

class BluetoothDiscovery(
    private val apiConsumer: WixiApiConsumer,
    private val listener: BluetoothDiscoveryListener,
    private val executorService: ScheduledExecutorService
) {
    /** member to hold on to adapter which we are using **/
    private var bluetoothAdapter: BluetoothAdapter? = null

    /** callback of the LE scan we started, needed to stop that scan */
    @Volatile private var scanCallback: ScanCallback? = null

    /** contains all devices found via BLE scanning, ready to be submitted */
    private val tech12Map: MutableMap<String, BluetoothRequest> = LinkedHashMap()

    /**
     * stop() calls onComplete with true, and nothing in this class passes false.
     */
    interface BluetoothDiscoveryListener {
        fun onComplete(success: Boolean)
    }

    /** starts scanning for Bluetooth devices and schedules a cleanup task */
    fun start(bluetoothAdapter: android.bluetooth.BluetoothAdapter) {
        // Kept so cleanup can stop the scan later; cleanup clears it again.
        this.bluetoothAdapter = bluetoothAdapter

        // The scan starts on the executor thread, so start returns before scanning begins.
        executorService.submit(object : Runnable {
            override fun run() {
                // isDiscovering reflects classic discovery; when it is true, no LE scan is
                // started, no callback is kept, and this instance collects nothing.
                if (bluetoothAdapter.isDiscovering) {
                    SdkLogs.i("Tech_12", "Adapter is already discovering, don't need to start it.")
                } else {
                    bluetoothAdapter.bluetoothLeScanner.startScan(object : ScanCallback() {
                        override fun onScanFailed(errorCode: Int) {
                            // Maps the framework's scan failure codes 1 to 4 to their names. The
                            // failure is only logged, and the timed task still runs later.
                            val failureReason = when (errorCode) {
                                1 -> "ALREADY_STARTED"
                                2 -> "REGISTRATION_FAILED"
                                3 -> "INTERNAL_ERROR"
                                4 -> "FEATURE_UNSUPPORTED"
                                else -> "UNKNOWN"
                            }
                            SdkLogs.s("Tech_12", "failureReason: $failureReason")
                        }

                        override fun onScanResult(callbackType: Int, result: ScanResult) {
                            processScanResult(result)
                        }

                        override fun onBatchScanResults(results: MutableList<ScanResult>) {
                            // Each batched result goes through the same path as a single result.
                            results?.forEach { result -> processScanResult(result) }
                        }
                    }.also { scanCallback = it })
                }
            }
        })

        // Runs 30 seconds after start; the scan is stopped before the collected devices are sent.
        executorService.schedule(object : Runnable {
            override fun run() {
                cleanup()
                sendDataIfPresent()
            }
        }, 30L, TimeUnit.SECONDS)
    }

    /** shutdown the service and notify listener on completion */
    fun stop() {
        // shutdownNow discards the pending 30-second task, so this path sends no data. After this
        // the executor rejects new tasks, so start cannot be used again with the same executor.
        executorService.shutdownNow()
        cleanup()
        listener.onComplete(true)
    }

    /** stops and releases BT scanner */
    private fun cleanup() {
        // cancelDiscovery stops classic discovery only; the LE scan started in start() is stopped
        // through its kept callback.
        bluetoothAdapter?.let {
            if (it.isDiscovering) {
                it.cancelDiscovery()
            }
            // stopScan throws without the scan permission or once the adapter is off; the
            // collected results are still sent.
            scanCallback?.let { callback ->
                try {
                    it.bluetoothLeScanner?.stopScan(callback)
                } catch (e: Exception) {
                    SdkLogs.e("Tech_12", "stopScan failed", e)
                }
            }
            // Cleared so that stopScan is never called twice with the same callback.
            scanCallback = null

            // With the adapter cleared, a later cleanup call, such as stop after the timed task,
            // skips this whole block.
            bluetoothAdapter = null
        }
    }

    /** Sends the collected BT device data, if any */
    private fun sendDataIfPresent() {
        // No request is sent when nothing was seen, for example when the scan never started.
        if (tech12Map.isEmpty()) return
        apiConsumer.batch(BatchDiscoveryRequest(tech12List = tech12Map.values.toList(),
            requestClass = DiscoveryRequestClass.BLUETOOTH))
    }

    /** Records a scan result as a BluetoothRequest keyed by the device address */
    internal fun processScanResult(result: android.bluetooth.le.ScanResult) {
        result?.let {
            it.device?.let { device ->
                val rssi = it.rssi
                val deviceName = device.name
                // A device without an address gets a random UUID, so each of its results adds a
                // new map entry instead of replacing the old one.
                val deviceId = device.address ?: UUID.randomUUID().toString()

                val extraInfo: MutableMap<String, String> = mutableMapOf()


                // isConnectable exists from API 26 onward, so on older releases the connectable
                // entry is left out.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    extraInfo.put("kCBAdvDataIsConnectable", result.isConnectable.toString())
                }

                // retrieve manufacture data
                it.scanRecord?.let { scanRecord ->
                    val manufactureSpecificData = scanRecord.manufacturerSpecificData
                    // Every manufacturer block's bytes are appended as two lower-case hex digits
                    // and a dot, and blocks are joined with no separator. For example, bytes 0x01
                    // and 0xab give "01.ab.".
                    val specificDataSize = manufactureSpecificData.size()
                    if (specificDataSize > 0) {
                        var manufactureDataHex = ""
                        for (index in 0 until specificDataSize) {
                            val key = manufactureSpecificData.keyAt(index)
                            val value: ByteArray = manufactureSpecificData.get(key) as ByteArray
                            value.forEach {
                                manufactureDataHex += String.format("%02x.", it)
                            }
                            if (index == 0 && value.size >= 2) {
                                val identifier = String.format("%02x", value[1]) + String.format("%02x", value[0])

                                extraInfo.put("kCBAdvDataManufacturerDataCompanyIdentifier", identifier)
                            }
                        }
                        extraInfo.put("kCBAdvDataManufacturerDataHex", manufactureDataHex)
                    }
                }

                // Bond state stands in for connection state: not bonded gives disconnected,
                // bonding gives connecting and bonded gives connected; any other value gives null.
                val connectionState = when (device.getBondState()) {
                    BluetoothDevice.BOND_NONE -> "disconnected"
                    BluetoothDevice.BOND_BONDING -> "connecting"
                    BluetoothDevice.BOND_BONDED -> "connected"
                    else -> null
                }

                // A missing name becomes an empty string, and rssi is sent as text, so -67 becomes
                // "-67". Each extraInfo entry becomes its own single-pair map, so the list holds
                // one map per key.
                val tech12Request = BluetoothRequest(
                    name = deviceName ?: "",
                    state = connectionState,
                    rssi = rssi.toString(),
                    uuid = deviceId,
                    advertisementData = extraInfo.entries.map { (k, v) -> mapOf(k to v) })

                // A later result for the same address replaces the earlier request but keeps its
                // original place in the map's order.
                tech12Map[deviceId] = tech12Request
            }
        }
    }
}
