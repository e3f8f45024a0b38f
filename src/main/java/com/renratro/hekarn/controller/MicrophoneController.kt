/*
 * Owns at most one AudioRecorder at a time. record builds the recorder for a Uri, stores it and
 * starts it, and the recorder's states reach onState. stop drops the stored recorder and stops it.
 * Host pause and destroy both call stop, using its default no-op callbacks.
 */
package com.renratro.hekarn.controller

import android.net.Uri
import com.renratro.diag.engine.audio.AudioController
import com.renratro.diag.engine.audio.AudioRecorder
import com.renratro.diag.engine.audio.RecorderState
import com.renratro.diag.engine.util.Action1
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.ReactContext

/**
 * Records audio into a file; the recorder reports its states to the caller. Recording stops when
 * the host pauses or is destroyed.
 */
class MicrophoneController(val reactContext: ReactContext) : LifecycleEventListener {
    private val tag = MicrophoneController::class.java.simpleName
    /**
     * Non-null from record until stop or a failed record.
     */
    private var recorder: AudioRecorder? = null

    init {
        reactContext.addLifecycleEventListener(this)
    }

    override fun onHostResume() {
    }

    override fun onHostPause() {
        stop()
    }

    override fun onHostDestroy() {
        stop()
    }

    fun record(uri: Uri, onError: (Exception) -> Unit, onState: (RecorderState) -> Unit) {
        try {
            val recorder = AudioController.constructAudioRecorder(uri, Action1 { onState(it) })
            // Stored before start, so stop can reach it even while it starts; a start failure
            // clears it again.
            this.recorder = recorder
            recorder.start()
        } catch (e: Exception) {
            // Refers to the property, since the local is out of scope here; a failed record leaves
            // nothing to stop.
            recorder = null
            onError(e)
        }
    }

    /**
     * Clears the field before stopping, so a repeated stop is a no-op and a failing stop still
     * leaves nothing stored.
     */
    fun stop(onError: (Exception) -> Unit = {}, onSuccess: () -> Unit = {}) {
        try {
            val recorder = recorder
            this.recorder = null
            recorder?.stop()
            onSuccess()
        } catch (e: Exception) {
            onError(e)
        }
    }
}
