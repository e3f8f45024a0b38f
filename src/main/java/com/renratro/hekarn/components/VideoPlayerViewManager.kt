/*
 * Exposes VideoPlayerView to React Native under the name "VideoPlayerView". It passes the filePath
 * prop to the view and releases the player when the view is dropped.
 */
package com.renratro.hekarn.components

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

/**
 * The player that VideoPlayerModule's play, pause and replay drive, found by the view's tag.
 */
class VideoPlayerViewManager(
    private val reactContext: ReactApplicationContext
) : SimpleViewManager<VideoPlayerView>() {

    override fun getName() = "VideoPlayerView"

    override fun createViewInstance(reactContext: ThemedReactContext) = VideoPlayerView(reactContext)

    @ReactProp(name = "filePath")
    fun setFilePath(view: VideoPlayerView, filePath: String?) {
        // Clears an error from the previous path before the new path is set.
        view.clearError()
        // The view's setter releases any current player, so the next play opens this path.
        view.filePath = filePath
    }

    override fun onDropViewInstance(view: VideoPlayerView) {
        super.onDropViewInstance(view)
        // Frees the MediaPlayer and any pending play once React Native removes the view.
        view.releasePlayer()
    }
}
