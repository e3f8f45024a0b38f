package ai.milera.sdk.discovery.discoveryhub

import ai.milera.sdk.api.DeviceInspectDirective
import ai.milera.sdk.api.WixiApiConsumer
import ai.milera.sdk.discovery.discoveryhub.task.AdvancedRouterTask
import ai.milera.sdk.discovery.discoveryhub.task.BluetoothTask
import ai.milera.sdk.discovery.discoveryhub.task.BonjourTask
import ai.milera.sdk.discovery.discoveryhub.task.DirectiveTask
import ai.milera.sdk.discovery.discoveryhub.task.DiscoveryTask
import ai.milera.sdk.discovery.discoveryhub.task.LlmnrAndNetBiosTask
import ai.milera.sdk.discovery.discoveryhub.task.LocalClientTask
import ai.milera.sdk.discovery.discoveryhub.task.PingTask
import ai.milera.sdk.discovery.discoveryhub.task.ReverseDnsTask
import ai.milera.sdk.discovery.discoveryhub.task.UpnpTask
import ai.milera.sdk.discovery.utils.SdkLogs
import ai.milera.sdk.provider.WixiProviders
import ai.milera.sdk.wixicore.WixiDiscovery
import ai.milera.sdk.wixicore.WixiNetworkTransport

import android.content.Context

import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Schedules and runs discovery tasks. It submits the tasks and awaits their
 * completion. The discovery session ends when either all of the tasks report back or
 * some internal discovery timeout passes.
 */
class DiscoveryScheduler constructor(
    private val context: Context,
    private val apiConsumer: WixiApiConsumer,
    private val networkTransport: WixiNetworkTransport,
    private val discoverySchedulerCallback: DiscoverySchedulerCallback,
    private val discoveryCallback: WixiDiscovery.DiscoveryCallback
) {

    internal val futureMap: MutableMap<DiscoveryTask, Future<Boolean>> = ConcurrentHashMap()

    /**
     * Indicates discovery is being ran. Initially the value is false. Becomes true
     * when the discovery work starts. Goes back to false when a batch of tasks
     * finishes and no other tasks are outstanding.
     */
    private val running = AtomicBoolean(false)

    /**
     * Indicates discovery was canceled. Initially it's false. Set to true by [cancel]
     * and back to false when a discovery session starts.
     */
    private val canceled = AtomicBoolean(false)

    /**
     * Counts discovery sessions; each batch of tasks belongs to the session it was enqueued in.
     */
    private val session = AtomicInteger()

    /**
     * Thread pool used for discovery tasks and for the jobs that await their results.
     */
    private val executorService: ExecutorService = WixiProviders.provideThreadPool()

    /**
     * Temporary in-memory caches for device inspections. Thrown out on every [cancel].
     * It is keyed by a directive URL.
     */
    private var directivesCaches: MutableMap<String, DeviceInspectDirective> = ConcurrentHashMap()

    /**
     * A shortcut method for beginning discovery: first, cancels all current tasks, and then
     * runs all the default discovery tasks.
     */
    fun start() {
        cancel()
        startDiscovery(buildDiscoveryTasks())
    }

    /**
     * Terminates discovery work in progress and aborts all added tasks.
     */
    @Synchronized
    fun cancel() {
        // A second call while a cancel is still in effect does nothing. The flag is cleared again
        // only by startDiscovery.
        if (canceled.get()) {
            return
        }
        canceled.set(true)
        // The cache reset and the cancelling of futures run here, before start() submits the
        // tasks of a new session, so only the futures of the cancelled session are cancelled.
        // Replacing the cache lets directives that were skipped as cached be inspected again.
        directivesCaches = ConcurrentHashMap()
        endFutures()
    }

    fun isRunning() = running.get()

    fun isCanceled() = canceled.get()

    /**
     * Submits advanced discovery task to the queue. If discovery work is in progress,
     * it adds the task to the current discovery session, otherwise starts new discovery
     * session.
     */
    fun enqueueAdvancedDiscovery() {
        val tasks = listOf<DiscoveryTask>(
            AdvancedRouterTask(apiConsumer, context)
        )
        // If the running check and the start are not done together, a session that ends between
        // them means these tasks start a new session instead of joining one.
        if (running.get()) {
            SdkLogs.s(TAG, "AD enqueuing tasks")
            enqueueTasks(tasks)
        } else {
            SdkLogs.s(TAG, "AD starting")
            startDiscovery(tasks)
        }
    }

    /**
     * Runs tasks to inspect the given device, skipping directives that are already cached.
     * Tasks are asynchronous and the result will be delivered to the callback.
     */
    fun enqueueDeviceDirectives(deviceId: String, directives: List<DeviceInspectDirective>) {
        // A directive whose url is already cached is skipped. Its url stays cached until the next
        // cancel, even if its task failed.
        val latestDirectives = directives.filterNot {
            directivesCaches.containsKey(it.url)
        }
        latestDirectives.forEach { directive ->
            enqueueDirective(deviceId, directive)
        }
    }

    private fun startDiscovery(taskList: List<DiscoveryTask>) {
        // Clearing canceled lets a later cancel() take effect again.
        canceled.set(false)
        session.incrementAndGet()
        running.set(true)
        SdkLogs.i(TAG, "start DISCOVERY")
        discoverySchedulerCallback.onDiscoveryStarted()
        enqueueTasks(taskList)
    }

    private fun enqueueTasks(taskList: List<DiscoveryTask>) {
        val batchSession = session.get()
        executorService.execute {
            enqueueTaskSync(taskList, batchSession)
        }
    }

    private fun enqueueTaskSync(taskList: List<DiscoveryTask>, batchSession: Int) {
        try {
            SdkLogs.i(TAG, "starting tasks:${taskList.size}")
            // The count equals the batch size. An empty list gives a count of zero, so await
            // returns at once and the batch ends straight away.
            val latch = CountDownLatch(taskList.size)
            for (task in taskList) {
                val future = executorService.submit(task)!!
                futureMap[task] = future
                // One waiter job per task, run on the same pool as the tasks and the batch job.
                // Each batch therefore holds a pool thread for itself and one per task while it
                // waits, and the tasks can only run if the pool has threads left over.
                executorService.execute(object : Runnable {
                    override fun run() {
                        SdkLogs.i(TAG, "start $task")
                        try {
                            // Waits 5 seconds less than the batch wait (55 s with the 60 s
                            // constant), so a task that hangs times out and counts down the latch
                            // before the batch wait in enqueueTaskSync gives up.
                            val result = future[TASK_CAUSE_TIMEOUT - 5, TimeUnit.SECONDS]
                            SdkLogs.i(TAG, "got result for $task result:$result")
                        } catch (e: CancellationException) {
                            SdkLogs.e(TAG, "$task was cancelled")
                        } catch (e: InterruptedException) {
                            SdkLogs.e(TAG, "$task was interrupted")
                        } catch (e: TimeoutException) {
                            SdkLogs.e(TAG, "$task timed out")
                        } catch (e: Exception) {
                            SdkLogs.e(TAG, "encountered exception for $task", e)
                        } finally {
                            // The finally block runs on every outcome, including cancel, timeout
                            // and error, so each task counts down the latch exactly once and
                            // leaves futureMap.
                            futureMap.remove(task)
                            latch.countDown()
                        }
                    }
                })
            }
            try {
                SdkLogs.i(TAG, "discovery waiting for tasks to complete; count=" + latch.count)
                latch.await(TASK_CAUSE_TIMEOUT.toLong(), TimeUnit.SECONDS)
            } catch (e: InterruptedException) {
                SdkLogs.e(TAG, "discovery was interrupted")
            } catch (e: Exception) {
                SdkLogs.e(TAG, "discovery failed with error", e)
            } finally {
                val remaining = latch.count
                if (remaining > 0) {
                    SdkLogs.e(TAG, "discovery timed out with $remaining task(s) unfinished")
                    // After a timeout, only this batch's own futures are dropped from the map, so
                    // they no longer hold back the end of discovery. They are removed but not
                    // cancelled, and may keep running.
                    taskList.forEach { task ->
                        val future = futureMap.remove(task)
                        if (future != null) {
                            SdkLogs.e(TAG, "abandoned task: $future")
                        }
                    }
                }
                // end discovery only when no other tasks are outstanding, and only for the session
                // still running: a batch of a cancelled session leaves the end to the new one
                val remainingFutures = futureMap.size
                if (remainingFutures == 0 && batchSession == session.get()) {
                    running.set(false)
                    discoverySchedulerCallback.onDiscoveryEnded()
                    SdkLogs.i(TAG, "end DISCOVERY")
                } else {
                    SdkLogs.i(TAG, "DISCOVERY will wait until $remainingFutures more tasks finish")
                }
            }
        } catch (e: Exception) {
            SdkLogs.e(TAG, "start error", e)
        }
    }

    private fun endFutures() {
        // The values view of the ConcurrentHashMap is weakly consistent. A future added during
        // this loop may be missed and then removed by clear() without being cancelled.
        val values = futureMap.values
        for (future in values) {
            if (!future.isDone) {
                try {
                    // cancel(true) interrupts the task's thread. Its waiter then gets a
                    // CancellationException and still counts down its latch.
                    future.cancel(true)
                } catch (e: Exception) {
                    SdkLogs.e(TAG, "error cancelling future: $future")
                }
            }
        }
        futureMap.clear()
    }

    private fun enqueueDirective(deviceId: String, directive: DeviceInspectDirective) {
        // The url is cached before the task is queued, so a repeated call with the same directive
        // does not start a second task.
        directivesCaches[directive.url] = directive
        val tasks = listOf<DiscoveryTask>(
            DirectiveTask(apiConsumer, networkTransport, deviceId, directive)
        )
        enqueueTasks(tasks)
    }

    private fun buildDiscoveryTasks(): List<DiscoveryTask> {
        return listOf(
            UpnpTask(apiConsumer, discoveryCallback, networkTransport),
            LlmnrAndNetBiosTask(context, apiConsumer, networkTransport),
            PingTask(context, apiConsumer, networkTransport),
            BonjourTask(context, apiConsumer),
            ReverseDnsTask(context, apiConsumer, networkTransport),
            LocalClientTask(context, apiConsumer, networkTransport),
            BluetoothTask(context, apiConsumer)
        )
    }

    private companion object {
        const val TAG = "DiscoveryScheduler"

        /** Seconds to wait for a batch of tasks; each task result is awaited 5 seconds less. */
        const val TASK_CAUSE_TIMEOUT = 60L
    }

}
