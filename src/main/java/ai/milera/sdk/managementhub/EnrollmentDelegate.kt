/*
 * Runs enrollment as a managed task and reports its outcome. call() runs an EnrollmentTask and
 * turns any thrown exception into a FAILURE result with a null client id. It logs the outcome,
 * then hands the optional callback the client id and the status through notifyCallback. The
 * interface methods forward values to the same callback directly.
 */
package ai.milera.sdk.managementhub

import ai.milera.sdk.api.WixiApiConsumer
import ai.milera.sdk.discovery.utils.SdkLogs
import ai.milera.sdk.wixicore.WixiCore.EnrollmentCompleteCallbackWithStatus
import ai.milera.sdk.wixicore.WixiCore.WixiEnrollmentStatus
import ai.milera.sdk.wixicore.WixiNetworkTransport
import android.os.Handler

private const val TAG = "Enrollment"

class EnrollmentDelegate(apiConsumer: WixiApiConsumer, handler: Handler, networkTransport: WixiNetworkTransport,
                         val callback: EnrollmentCompleteCallbackWithStatus?)
    : ManagementDelegate<EnrollmentResult?>(apiConsumer, handler), EnrollmentCompleteCallbackWithStatus {
    override val result: EnrollmentResult? = null
    private val callable: EnrollmentTask
    override fun call(): EnrollmentResult? {
        // InterruptedException is caught ahead of the general Exception. Both branches build the
        // same FAILURE result, so no exception reaches the caller.
        val result: EnrollmentResult = try {
            callable.call()
        } catch (e: InterruptedException) {
            SdkLogs.s(TAG, "was interrupted")
            SdkLogs.e(TAG, "was interrupted", e)
            EnrollmentResult(null, WixiEnrollmentStatus.FAILURE)
        } catch (e: Exception) {
            SdkLogs.s(TAG, "encountered exception")
            SdkLogs.e(TAG, "encountered exception", e)
            EnrollmentResult(null, WixiEnrollmentStatus.FAILURE)
        }
        if (result.enrollmentStatus == WixiEnrollmentStatus.FAILURE) {
            SdkLogs.s(TAG, "completed with failure")
        } else {
            SdkLogs.s(TAG, "completed successfully")
        }
        // The client id is reported before the status change. After a caught exception the id
        // passed on is null.
        notifyCallback(Runnable {
            callback?.onCliendIdFetchCompletion(result.clientId)
            callback?.onEnrollmentStatusChange(result.enrollmentStatus)
        })
        return result
    }

    override fun cancel() {}
    /**
     * Forwards straight to the wrapped callback, bypassing notifyCallback.
     */
    override fun onCliendIdFetchCompletion(clientId: String?) {
        callback?.onCliendIdFetchCompletion(clientId)
    }

    override fun onEnrollmentStatusChange(enrollmentStatus: WixiEnrollmentStatus) {
        callback?.onEnrollmentStatusChange(enrollmentStatus)
    }

    /**
     * The task is built once per delegate, so every call() reuses the same api consumer and
     * network transport.
     */
    init {
        callable = EnrollmentTask(apiConsumer, networkTransport)
    }
}
