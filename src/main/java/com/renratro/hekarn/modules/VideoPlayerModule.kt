/*
 * Forwards play, pause and replay requests from React Native to a VideoPlayerView found by its
 * tag. Each method queues a UI block, looks up the view, and passes it callbacks that reject the
 * promise with the error or resolve it with null.
 */
package com.renratro.hekarn.modules

import com.renratro.hekarn.components.VideoPlayerView
import com.renratro.hekarn.util.ext.addUIBlock
import com.renratro.hekarn.util.ext.rejectWithException
import com.renratro.hekarn.util.ext.resolveViewAs
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod

class VideoPlayerModule(private val reactContext: ReactApplicationContext) :
    HekaNativeModule(reactContext, "VideoPlayerModule") {

    private val tag: String = VideoPlayerModule::class.java.simpleName

    @ReactMethod
    fun play(viewTag: Int, promise: Promise) {
        // The promise is settled by whichever callback the view invokes; if the tag resolves to no
        // view, no call is made.
        reactContext.addUIBlock { viewHierarchyManager ->
            viewHierarchyManager.resolveViewAs<VideoPlayerView?>(viewTag)?.play(
                onError = { promise.rejectWithException(tag, it) },
                onSuccess = { promise.resolve(null) },
            )
        }
    }

    @ReactMethod
    fun pause(viewTag: Int, promise: Promise) {
        reactContext.addUIBlock { viewHierarchyManager ->
            viewHierarchyManager.resolveViewAs<VideoPlayerView?>(viewTag)?.pause(
                onError = { promise.rejectWithException(tag, it) },
                onSuccess = { promise.resolve(null) },
            )
        }
    }

    @ReactMethod
    fun replay(viewTag: Int, promise: Promise) {
        reactContext.addUIBlock { viewHierarchyManager ->
            viewHierarchyManager.resolveViewAs<VideoPlayerView?>(viewTag)?.replay(
                onError = { promise.rejectWithException(tag, it) },
                onSuccess = { promise.resolve(null) },
            )
        }
    }
}
