package com.renratro.hekarn.components

import com.renratro.hekarn.R
import com.renratro.hekarn.constants.CameraPosition
import com.renratro.hekarn.modules.LocalizationModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

/**
 * The camera preview that VideoModule.startCapture records from, found by the view's tag.
 */
class VideoViewManager(
    private val reactContext: ReactApplicationContext
) : SimpleViewManager<VideoView>() {

    override fun getName() = "VideoView"

    override fun createViewInstance(reactContext: ThemedReactContext) = VideoView(reactContext)

    /**
     * "front" or "rear" (any case), as VideoModule.isSupported takes it; without the prop the rear
     * camera opens.
     */
    @ReactProp(name = "location")
    fun setLocation(view: VideoView, location: String?) {
        view.clearError()
        // A missing prop selects the rear camera. An unrecognised string gives a null position.
        val position = if (location == null) CameraPosition.REAR else CameraPosition.valueOfIgnoreCase(location)
        // An invalid location stops any running preview and shows an error. No camera opens until
        // a valid location arrives.
        if (position == null) {
            view.stopCameraPreview()
            view.setError(LocalizationModule.of().getString(R.string.invalid_props))
            return
        }
        // Set before startCameraPreview, as openCamera reads isFront.
        view.isFront = position == CameraPosition.FRONT
        view.startCameraPreview()
    }

    override fun onDropViewInstance(view: VideoView) {
        super.onDropViewInstance(view)
        // A dropped view is treated as destroyed, which stops its preview and removes its
        // lifecycle listener.
        view.onHostDestroy()
    }
}
