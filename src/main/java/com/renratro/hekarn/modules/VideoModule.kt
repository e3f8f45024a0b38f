/*
 * Exposes camera video recording to React Native: it checks whether a front or back camera exists,
 * starts recording into a new cache file on a VideoView, and stops it. View work runs in UI blocks
 * that look the view up by its tag. Three nullable fields keep the pending start promise, stop
 * promise and view tag between calls, and the StreamCaptureListener callbacks settle those
 * promises and clear the fields. The start promise stays pending for the whole recording and
 * resolves only when recording finishes, carrying the file path.
 */
package com.renratro.hekarn.modules

import com.renratro.diag.engine.camera.StreamCaptureController
import com.renratro.hekarn.components.VideoView
import com.renratro.hekarn.constants.CameraPosition
import com.renratro.hekarn.util.CameraUtil
import com.renratro.hekarn.util.FileUtil
import com.renratro.hekarn.util.ext.addUIBlock
import com.renratro.hekarn.util.ext.getStringOrDefault
import com.renratro.hekarn.util.ext.rejectWithException
import com.renratro.hekarn.util.ext.resolveViewAs
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.uimanager.IllegalViewOperationException
import com.fullstory.instrumentation.InstrumentInjector
import java.io.File
import java.util.UUID

class VideoModule(private val reactContext: ReactApplicationContext) :
    HekaNativeModule(reactContext, "VideoModule"),
    StreamCaptureController.StreamCaptureListener {

    private val tag: String = VideoModule::class.java.simpleName

    /**
     * Settled by onRecordingFinished with the file path or by onRecordingFailure with a rejection,
     * not when recording begins.
     */
    private var ongoingStartRecording: Promise? = null
    private var ongoingStopRecording: Promise? = null
    /**
     * Non-null marks a recording in progress; stopCapture rejects while it is null.
     */
    private var ongoingRecordingViewTag: Int? = null

    @ReactMethod
    fun isSupported(options: ReadableMap, promise: Promise) {
        // A missing location is read as an empty string before the lookup, and a null lookup
        // result is rejected below.
        val cameraLocation = CameraPosition.valueOfIgnoreCase(options.getStringOrDefault("location", ""))
        if (cameraLocation == null) {
            promise.rejectWithException(
                tag,
                IllegalArgumentException("Invalid Video Camera Location"),
            )
            return
        }

        val result = Arguments.createMap()
        // Lookup errors never reject; they are logged and reported as isSupported false, so only a
        // bad location rejects.
        CameraUtil.findCamera(
            reactContext,
            isFront = cameraLocation == CameraPosition.FRONT,
        )
            .onSuccess {
                result.putBoolean("isSupported", true)
                promise.resolve(result)
            }
            .onFailure {
                InstrumentInjector.log_e(tag, it.message, it)

                result.putBoolean("isSupported", false)
                promise.resolve(result)
            }
    }

    @ReactMethod
    fun startCapture(options: ReadableMap?, viewTag: Int, promise: Promise) {
        // Checked before any file name is made or UI work is queued, so a low-space call fails at
        // once.
        if (!FileUtil.has100mbFreeSpace(reactContext)) {
            promise.rejectWithException(tag, IllegalStateException("Insufficient Storage space"))
            return
        }

        val captureFile = reactContext.run {
            // The random UUID gives each recording its own file in the app cache directory, such
            // as heka-video-camera-<uuid>.mp4.
            File(cacheDir.absolutePath + File.separator + "heka-video-camera-${UUID.randomUUID()}.mp4")
        }

        reactContext.addUIBlock { viewHierarchyManager ->
            // An unknown tag throws; it counts as a view that is not found.
            val videoView = try {
                viewHierarchyManager.resolveViewAs<VideoView?>(viewTag)
            } catch (e: IllegalViewOperationException) {
                null
            }
            // A view that is not found is rejected here, the same as a camera that is not
            // open.
            if (videoView == null || !videoView.isCameraOpen) {
                promise.rejectWithException(tag, IllegalStateException("Video Camera is not available"))
                return@addUIBlock
            }

            // Stored before startRecording so that listener callbacks fired during or after the
            // call find the promise.
            ongoingRecordingViewTag = viewTag
            ongoingStartRecording = promise
            videoView?.startRecording(captureFile, this@VideoModule)
                ?.onFailure {
                    ongoingStartRecording = null
                    ongoingRecordingViewTag = null
                    promise.rejectWithException(tag, it)
                }
        }
    }

    @ReactMethod
    fun stopCapture(viewTag: Int, promise: Promise) {
        // The stored tag is only tested for null here; the view is looked up by the given viewTag.
        if (ongoingRecordingViewTag == null) {
            promise.rejectWithException(
                tag,
                RuntimeException("Ongoing recording data is not found for viewTag: $viewTag"),
            )
            return
        }

        reactContext.addUIBlock { viewHierarchyManager ->
            val videoView = viewHierarchyManager.resolveViewAs<VideoView?>(viewTag)
            // Resolved later by a listener callback, not by stopRecording itself.
            ongoingStopRecording = promise
            videoView?.stopRecording()
                ?.onFailure {
                    ongoingStopRecording = null
                    ongoingStartRecording = null
                    ongoingRecordingViewTag = null
                    promise.rejectWithException(tag, it)
                }
        }
    }

    override fun onRecordingStarted(file: File) = Unit

    override fun onRecordingFailure(captureFailure: StreamCaptureController.CaptureFailure) {
        // Stopping still resolves when the recording fails; the failure reaches the caller through
        // the start promise.
        ongoingStopRecording?.resolve(null)
        ongoingStopRecording = null

        ongoingStartRecording?.rejectWithException(tag, generateException(captureFailure))
        ongoingStartRecording = null

        ongoingRecordingViewTag = null
    }

    /**
     * A normal finish resolves the stop promise with null and the start promise with a map holding
     * filePath, then clears the tag.
     */
    override fun onRecordingFinished(file: File) {
        ongoingStopRecording?.resolve(null)
        ongoingStopRecording = null

        ongoingStartRecording?.resolve(
            Arguments.createMap().apply {
                putString("filePath", file.absolutePath)
            },
        )
        ongoingStartRecording = null

        ongoingRecordingViewTag = null
    }

    /**
     * Turns each capture failure into an exception for the start promise; only device busy becomes
     * IllegalStateException, the rest RuntimeException.
     */
    private fun generateException(captureFailure: StreamCaptureController.CaptureFailure) = when (captureFailure) {
        StreamCaptureController.CaptureFailure.cannotPrepareInvalidConfiguration -> RuntimeException(
            "Cannot prepare capture: Invalid Configuration",
        )

        StreamCaptureController.CaptureFailure.cannotStartCaptureInternalError -> RuntimeException(
            "Cannot start capture: Internal Error",
        )

        StreamCaptureController.CaptureFailure.cannotStartCaptureDeviceBusy -> IllegalStateException(
            "Cannot start capture: Device Busy",
        )

        StreamCaptureController.CaptureFailure.cannotStartCaptureUnknownReason -> RuntimeException(
            "Cannot start capture: Unknown",
        )

        StreamCaptureController.CaptureFailure.stoppedWithNoCapture -> RuntimeException(
            "Stop capture: No AV data received",
        )

        StreamCaptureController.CaptureFailure.cannotFinalizeFile -> RuntimeException(
            "Stop capture: Capture was successful, but cannot be saved.",
        )
    }
}
