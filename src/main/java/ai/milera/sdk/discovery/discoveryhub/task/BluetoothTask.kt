/*
 * Runs Bluetooth discovery as a blocking task, but only after three checks pass: every required
 * permission is granted, a default adapter exists, and that adapter is enabled. If any check
 * fails, call() returns false without starting anything. Once discovery has started, call() waits
 * up to 45 seconds on a one-count latch that the onComplete callback or cancel() can release
 * early. stop() runs on every exit path after start is attempted.
 */
package ai.milera.sdk.discovery.discoveryhub.task

import ai.milera.sdk.api.DiscoveryRequestClass
import ai.milera.sdk.api.WixiApiConsumer
import ai.milera.sdk.discovery.discoveryhub.BluetoothDiscovery
import ai.milera.sdk.discovery.utils.SdkLogs
import ai.milera.sdk.provider.WixiProviders
import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class BluetoothTask(
        private val context: Context,
        apiConsumer: WixiApiConsumer
): DiscoveryTask, BluetoothDiscovery.BluetoothDiscoveryListener {

    private val technique = "Tech_12"

    companion object {

        /**
         * All three must be granted; a single missing permission skips the whole task.
         */
        private val requiredPermissions = setOf(
                Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_COARSE_LOCATION
        )
    }

    private val countDownLatch = CountDownLatch(1)
    /**
     * Built when the task is constructed, so the scheduled thread pool is obtained even when
     * call() later skips discovery.
     */
    private val bluetoothDiscovery = BluetoothDiscovery(apiConsumer, this, WixiProviders.provideScheduledThreadPool())

    override fun onComplete(success: Boolean) {
        if (countDownLatch.count > 0) {
            countDownLatch.countDown()
        }
    }

    override fun call(): Boolean {
        SdkLogs.s(technique, "started")

        // firstOrNull returns the first permission that is not granted, so a null result means
        // every permission in the set is granted.
        val hasPermissions = requiredPermissions.firstOrNull {
            ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
        } == null

        if (!hasPermissions) {
            SdkLogs.s(technique, "Skipping Bluetooth discovery since the app doesn't have all of the required permissions granted (${requiredPermissions})")
            return false
        }

        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        if (bluetoothAdapter == null) {
            SdkLogs.s(technique, "Skipping Bluetooth discovery since the device doesn't have Bluetooth capability")
            return false
        } else if (!bluetoothAdapter.isEnabled) {
            SdkLogs.s(technique, "Skipping Bluetooth discovery since Bluetooth is not enabled")
            return false
        }

        var success = true
        try {
            bluetoothDiscovery.start(bluetoothAdapter)
            // The boolean from await is not used; a timeout falls through to finally with the
            // latch still at one, which is logged as unfinished.
            countDownLatch.await(45, TimeUnit.SECONDS)
        } catch (e: InterruptedException) {
            SdkLogs.e(technique, "was interrupted", e)
        } catch (e: Exception) {
            SdkLogs.e(technique, "encountered exception", e)
            success = false
        } finally {
            bluetoothDiscovery.stop()
            if (countDownLatch.count == 0L) {
                SdkLogs.s(technique, "completed successfully")
            } else {
                SdkLogs.s(technique, "completed with unfinished job(s)")
            }
        }
        return success
    }

    override fun getDiscoveryClass(): List<DiscoveryRequestClass> = listOf(DiscoveryRequestClass.BLUETOOTH)

    override fun cancel() {
        bluetoothDiscovery.stop()
        // Releases the latch so that a call() blocked in await returns before the 45 second limit;
        // with a count of one, this runs at most once.
        while (countDownLatch.count > 0) {
            countDownLatch.countDown()
        }
    }

    override fun toString(): String {
        return "$technique: count=${countDownLatch.count}"
    }

}
