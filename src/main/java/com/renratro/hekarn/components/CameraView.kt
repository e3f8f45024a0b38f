/*
 * React Native view that owns one still-capture camera preview and reopens it across host pause
 * and resume. startCameraPreview and stopCameraPreview record whether a preview is wanted.
 * releaseCamera tears down the controller and the preview view. openCamera finds the camera for
 * isFront, builds a photo controller, attaches its preview and starts the feed, whose result sets
 * isOpen. Errors at either step show in the error text. capturePhoto snapshots through whichever
 * controller is current.
 */
package com.renratro.hekarn.components

import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.renratro.diag.engine.camera.CameraSizeWithExceptions
import com.renratro.diag.engine.camera.CameraSoundRules
import com.renratro.diag.engine.camera.FlashUsage
import com.renratro.diag.engine.camera.PhotoCaptureSettings
import com.renratro.diag.engine.camera.StillCaptureController
import com.renratro.diag.engine.util.Action1
import com.renratro.diag.engine.util.Result
import com.renratro.hekarn.databinding.LayoutCameraViewBinding
import com.renratro.hekarn.util.CameraUtil
import com.renratro.hekarn.util.ext.getDisplayCompat
import com.renratro.hekarn.util.ext.measureAndLayoutRunnable
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.ReactContext
import com.fullstory.instrumentation.InstrumentInjector

/**
 * Shows the preview of the front or rear camera, for CameraModule.takePicture to capture from.
 * The camera is released while the host is paused and opened again on resume.
 */
class CameraView(private val reactContext: ReactContext) : FrameLayout(reactContext),
    LifecycleEventListener {

    private val tag = this::class.simpleName
    private lateinit var binding: LayoutCameraViewBinding
    private var controller: StillCaptureController? = null
    /**
     * True only after the feed reports true; releaseCamera clears it.
     */
    private var isOpen = false
    /**
     * Tells an explicit stop apart from a host pause, so resume does not reopen a camera the JS
     * side stopped.
     */
    private var isPreviewWanted = false
    private var isPaused = false
    /**
     * Read only when the camera opens, so a change takes effect at the next startCameraPreview or
     * resume.
     */
    var isFront = false

    init {
        binding = LayoutCameraViewBinding.inflate(LayoutInflater.from(context), this, true)
        reactContext.addLifecycleEventListener(this)
    }

    fun isCameraOpen() = isOpen

    /**
     * Opens the camera again with the current position, replacing any earlier preview.
     */
    fun startCameraPreview() {
        isPreviewWanted = true
        // Releasing first means a repeated call never leaves two controllers or two preview views.
        releaseCamera()
        openCamera()
    }

    private fun openCamera() {
        CameraUtil.findCamera(reactContext, isFront)
            .map {
                // The flash stays off for both preview and capture.
                it.photoCaptureController(
                    reactContext,
                    PhotoCaptureSettings(
                        false,
                        FlashUsage.never,
                        CameraSoundRules(true, emptyList(), true),
                        CameraSizeWithExceptions()
                    )
                )
            }
            .onSuccess { startFeed(it) }
            .onFailure {
                InstrumentInjector.log_e(tag, it.message, it)
                // The controller stays null after this, so a later capturePhoto reports that the
                // camera is not available.
                setError(it.message.orEmpty())
            }
    }

    private fun startFeed(captureController: StillCaptureController) {
        // Stored before the feed starts, so a pause or stop while the camera is still opening can
        // stop it.
        controller = captureController
        binding.lnrlytPreviewView.addView(
            captureController.previewView,
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
        )
        // React Native lays out only the views it manages, so the added preview is laid out here.
        post(measureAndLayoutRunnable())
        captureController.startFeed(reactContext.getDisplayCompat(), Action1 { result ->
            result.onSuccess { isOpen = it }
                .onFailure {
                    isOpen = false
                    InstrumentInjector.log_e(tag, it.message, it)
                    setError(it.message.orEmpty())
                }
        })
    }

    fun capturePhoto(onError: ((Exception) -> Unit)?, onResult: (Result<Bitmap?>) -> Unit) {
        // Read once into a local, so the null check and the snapshot use the same controller.
        val captureController = controller
        if (captureController == null) {
            onError?.invoke(IllegalStateException("Camera is not available"))
            return
        }
        // Once a controller exists, the result goes to onResult, bitmap possibly null; onError is
        // used only when there is no controller.
        captureController.snapshot { onResult(it) }
    }

    fun stopCameraPreview() {
        isPreviewWanted = false
        releaseCamera()
    }

    private fun releaseCamera() {
        controller?.stopFeed()
        controller = null
        isOpen = false
        binding.lnrlytPreviewView.removeAllViews()
    }

    override fun onHostResume() {
        // A resume without an earlier pause opens nothing, because startCameraPreview already
        // opened the camera.
        if (isPaused && isPreviewWanted) openCamera()
        isPaused = false
    }

    override fun onHostPause() {
        isPaused = true
        // isPreviewWanted is left set, so the next resume can reopen the camera.
        releaseCamera()
    }

    override fun onHostDestroy() {
        // Releases before unregistering, so no later lifecycle event can reopen the camera.
        stopCameraPreview()
        reactContext.removeLifecycleEventListener(this)
    }

    fun setError(text: String) {
        binding.tvError.root.visibility = View.VISIBLE
        // Only shows the text; the camera state is left as it is.
        binding.tvError.root.text = text
    }

    fun clearError() {
        binding.tvError.root.text = ""
        binding.tvError.root.visibility = View.GONE
    }
}
