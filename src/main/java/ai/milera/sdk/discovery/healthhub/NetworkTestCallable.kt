/*
 * Collects the progress reports of an NDT7 speed test and reports speeds as they arrive. Each
 * measurement and client response callback stores its JSON form in the shared NDTWrapper lists,
 * and client responses are also turned into Mbps, logged and sent to the optional listener. When
 * the upload phase finishes, the whole wrapper is serialized and passed to publishSpeed, and the
 * executor is shut down.
 */
package ai.milera.sdk.discovery.healthhub

import ai.milera.sdk.api.NetworkSpeedRequest
import ai.milera.sdk.discovery.utils.SdkLogs
import ai.milera.sdk.wixicore.SpeedTestType
import ai.milera.sdk.wixicore.WixiSpeedTest

import com.google.gson.Gson

import java.util.concurrent.ExecutorService

import net.measurementlab.ndt7.android.NDTTest
import net.measurementlab.ndt7.android.models.ClientResponse
import net.measurementlab.ndt7.android.models.Measurement
import net.measurementlab.ndt7.android.utils.DataConverter

class NetworkTestCallable(
    private val publishSpeed: (NetworkSpeedRequest) -> Unit,
    val dataWrapper: NDTWrapper = NDTWrapper(),
    private val gson: Gson = Gson(),
    private val networkSpeedCheckListener: NetworkSpeedCheckListener?,
    private var executorService: ExecutorService
) : NDTTest() {

    override fun onMeasurementDownloadProgress(measurement: Measurement) {
        super.onMeasurementDownloadProgress(measurement)
        // Each progress callback adds one JSON string, so the wrapper keeps every sample in
        // arrival order until it is serialized as a whole in onFinished.
        dataWrapper.downloadSpeedNDT7.add(gson.toJson(measurement))
    }

    override fun onMeasurementUploadProgress(measurement: Measurement) {
        super.onMeasurementUploadProgress(measurement)
        dataWrapper.uploadSpeedNDT7.add(gson.toJson(measurement))
    }

    override fun onDownloadProgress(clientResponse: ClientResponse) {
        super.onDownloadProgress(clientResponse)
        dataWrapper.downloadSpeedAppNDT7.add(gson.toJson(clientResponse))
        // The Mbps value is only logged and forwarded as a DOWNLOAD_SPEED update; with no listener
        // the update is skipped and only the log remains.
        DataConverter.convertToMbps(clientResponse).run {
            SdkLogs.i("Health_Tech_5 Download speed: ", this)
            networkSpeedCheckListener?.onUpdate(WixiSpeedTest(SpeedTestType.DOWNLOAD_SPEED, this))
        }
    }

    override fun onUploadProgress(clientResponse: ClientResponse) {
        super.onUploadProgress(clientResponse)
        dataWrapper.uploadSpeedAppNDT7.add(gson.toJson(clientResponse))
        DataConverter.convertToMbps(clientResponse).run {
            SdkLogs.i("Health_Tech_5 Upload speed: ", this)
            networkSpeedCheckListener?.onUpdate(WixiSpeedTest(SpeedTestType.UPLOAD_SPEED, this))
        }

    }

    override fun onFinished(
        clientResponse: ClientResponse?,
        error: Throwable?,
        testType: TestType
    ) {
        // The error and the final response are handled separately, so both may be logged in one
        // call, and an error does not stop the publish step below.
        if (error != null) {
            error.printStackTrace();
            SdkLogs.e("Health_Tech_5 error", "${error.message}", error)
        }
        if (clientResponse != null) {
            DataConverter.convertToMbps(clientResponse).run {
                SdkLogs.i("Health_Tech_5 DONE SPEED: ", this)
            }
        }

        // Only a finished upload publishes the wrapper and stops the executor; a finished download
        // only logs, so its samples stay in the wrapper and go out with the upload results.
        if (testType == TestType.UPLOAD) {
            publishSpeed.invoke(NetworkSpeedRequest(gson.toJson(dataWrapper)))
            executorService.shutdown()
        }
    }
}
