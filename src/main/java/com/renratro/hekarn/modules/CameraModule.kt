/*
 * Exposes camera checks and photo capture to JavaScript. isSupported reports through a resolved
 * boolean map and rejects only for an unknown location. takePicture checks storage and picks a
 * unique cache file, then calls capturePhoto. capturePhoto finds the CameraView on the UI queue
 * and captures a bitmap. saveBitmap then writes the bitmap in moduleScope. Only after the write
 * succeeds does the promise resolve with the file URI. Every failure along this chain goes to the
 * single onError callback, which rejects the promise.
 */
package com.renratro.hekarn.modules

import android.graphics.Bitmap
import android.net.Uri
import com.renratro.hekarn.components.CameraView
import com.renratro.hekarn.constants.CameraPosition
import com.renratro.hekarn.util.CameraUtil
import com.renratro.hekarn.util.FileUtil
import com.renratro.hekarn.util.ext.addUIBlock
import com.renratro.hekarn.util.ext.getStringOrDefault
import com.renratro.hekarn.util.ext.rejectWithException
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.uimanager.IllegalViewOperationException
import com.fullstory.instrumentation.InstrumentInjector
import kotlinx.coroutines.launch
import java.io.File
import java.util.UUID

class CameraModule(private val reactContext: ReactApplicationContext) : HekaNativeModule(reactContext, "CameraModule") {

    private val tag = CameraModule::class.simpleName

    @ReactMethod
    fun isSupported(options: ReadableMap, promise: Promise) {

        // A location that does not match a CameraPosition rejects, unlike a missing camera, which
        // resolves false.
        val location = CameraPosition.valueOfIgnoreCase(options.getStringOrDefault("location",""))
            ?: return promise.rejectWithException(tag,IllegalArgumentException("Invalid Camera Location"))

        val result = Arguments.createMap()

        // The second argument is true only for FRONT, so any other valid position searches for a
        // non-front camera.
        CameraUtil.findCamera(reactContext, location == CameraPosition.FRONT)
            .onSuccess {
                result.putBoolean("isSupported", true)
                promise.resolve(result)
            }
            .onFailure {
                // A lookup failure is logged and reported as isSupported false, so JS never sees
                // this error as a rejection.
                InstrumentInjector.log_e(tag, it.message, it)
                result.putBoolean("isSupported", false)
                promise.resolve(result)
            }

    }


    @ReactMethod
    fun takePicture(options: ReadableMap?, viewTag: Int, promise: Promise) {

        if(!FileUtil.has100mbFreeSpace(reactContext)){
            return promise.rejectWithException(tag,IllegalStateException("Insufficient Storage space"))
        }

        // The random UUID gives each capture its own file in cacheDir, so repeated calls do not
        // overwrite one another.
        val file = File(reactContext.cacheDir.absolutePath + File.separator + "heka-camera-image-${UUID.randomUUID()}.png")
        capturePhoto(viewTag,file, onError = {
            promise.rejectWithException(tag,it)
        }) {
            val photoResult = Arguments.createMap()
            // Uri.fromFile yields a file URI string. The captured bitmap itself is not sent to JS.
            photoResult.putString("filePath", Uri.fromFile(file).toString())
            promise.resolve(photoResult)
        }
    }

    private fun capturePhoto(
        viewTag: Int,
        file: File,
        onError: ((Exception) -> Unit)? = null,
        onBitmapCaptured: (Bitmap) -> Unit = {}
    ) {
        // The view is looked up inside a UI block, so the tag resolves against the view hierarchy
        // at the time the block runs.
        reactContext.addUIBlock { viewHierarchyManager ->
            // An unknown tag throws, and a tag of another kind of view is no camera view; both
            // count as not found.
            val cameraView: CameraView? = try {
                viewHierarchyManager.resolveView(viewTag) as? CameraView
            } catch (e: IllegalViewOperationException) {
                null
            }
            if (cameraView != null) {
                if (!cameraView.isCameraOpen()) {
                    onError?.invoke(IllegalStateException("Camera is not available"))
                    return@addUIBlock
                }
                // A successful capture that returns a null bitmap is still turned into an error.
                cameraView.capturePhoto(onError = onError) { result ->
                    result.onSuccess {
                        if (it != null) {
                            // Inside this lambda, `it` refers to the captured bitmap from the
                            // outer scope, because onSuccess takes no parameter.
                            saveBitmap(it, file, onError) {
                                onBitmapCaptured(it)
                            }
                        } else {
                            onError?.invoke(NullPointerException("Bitmap is null"))
                        }
                    }.onFailure {
                        onError?.invoke(it)
                    }
                }
            } else {
                onError?.invoke(IllegalStateException("Camera view not found"))
            }
        }
    }

    private fun saveBitmap(
        bitmap: Bitmap,
        file: File,
        onError: ((Exception) -> Unit)? = null,
        onSuccess: () -> Unit = {}
    ) {
        // The write runs as a coroutine in moduleScope instead of inside the UI block.
        moduleScope.launch {
            try {
                FileUtil.saveBitmapAsFile(bitmap, file)
            }catch (e: Exception) {
                onError?.invoke(e)
                return@launch
            }

            // The success callback has its own try block, so its exceptions also reach onError. A
            // failed save returns early and never calls it.
            try {
               onSuccess()
            } catch (e: Exception) {
                onError?.invoke(e)
            }
        }
    }

}
