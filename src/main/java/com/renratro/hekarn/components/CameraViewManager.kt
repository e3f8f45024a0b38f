package com.renratro.hekarn.components

import com.renratro.hekarn.R
import com.renratro.hekarn.constants.CameraPosition
import com.renratro.hekarn.modules.LocalizationModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

/**
 * The camera preview that CameraModule.takePicture captures from, found by the view's tag.
 */
class CameraViewManager(
    private val reactContext: ReactApplicationContext
) : SimpleViewManager<CameraView>() {

    /**
     * The name the JavaScript side uses for this component.
     */
    override fun getName() = "CameraView"

    override fun createViewInstance(reactContext: ThemedReactContext) = CameraView(reactContext)

    /**
     * "front" or "rear" (any case), as CameraModule.isSupported takes it; without the prop the rear
     * camera opens.
     */
    @ReactProp(name = "location")
    fun setLocation(view: CameraView, location: String?) {
        view.clearError()
        // A missing prop means the rear camera; unknown text gives null, so "Front" opens the
        // front camera and "side" shows the error.
        val position = if (location == null) CameraPosition.REAR else CameraPosition.valueOfIgnoreCase(location)
        if (position == null) {
            // An invalid location closes any open camera and shows the localized error.
            view.stopCameraPreview()
            view.setError(LocalizationModule.of().getString(R.string.invalid_props))
            return
        }
        // Set before startCameraPreview, which reads it when it opens the camera.
        view.isFront = position == CameraPosition.FRONT
        view.startCameraPreview()
    }

    override fun onDropViewInstance(view: CameraView) {
        super.onDropViewInstance(view)
        // Stops the camera and removes the lifecycle listener when React Native drops the view.
        view.onHostDestroy()
    }
}
