/*
 * Bridges a React Native caller to a SpeechRecognizerController, exposing starting and stopping of
 * a recognition service, and of listening, as promise-returning methods. startService validates
 * the options and platform availability, then builds a listener bound to its promise. That
 * listener resolves the promise when the recognizer is ready, rejects it on errors, and forwards
 * recognized candidates as "SpeechRecognizerUtterancesChanges" events. Controller work runs in
 * coroutines on moduleScope, and the controller field and started flag are shared state that
 * cleanup resets.
 */
package com.renratro.hekarn.modules

import android.speech.SpeechRecognizer
import com.renratro.diag.engine.speechRecognizer.SpeechRecognizer.CannotListenReason
import com.renratro.diag.engine.speechRecognizer.SpeechRecognizerException
import com.renratro.diag.engine.speechRecognizer.SpeechRecognizerListener
import com.renratro.hekarn.constants.MicrophonePosition
import com.renratro.hekarn.controller.SpeechRecognizerController
import com.renratro.hekarn.util.writableArrayOf
import com.renratro.hekarn.util.ext.doEmit
import com.renratro.hekarn.util.ext.rejectWithException
import com.renratro.hekarn.util.ext.getStringOrDefault
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.fullstory.instrumentation.InstrumentInjector
import kotlinx.coroutines.launch

class SpeechRecognizerModule(
    private val reactContext: ReactApplicationContext
) : HekaNativeModule(reactContext, "SpeechRecognizerModule") {

    /**
     * Assigned inside the start coroutine and cleared by cleanup; null means there is nothing to
     * listen with or stop.
     */
    private var speechRecognizerController: SpeechRecognizerController? = null
    /**
     * Becomes true only when the controller's startService succeeds, and gates whether
     * readyToListen and cannotListen act on the start promise.
     */
    private var isServiceStarted: Boolean = false
    private val tag = SpeechRecognizerModule::class.simpleName

    /**
     * Builds a fresh listener for each startService call, so its callbacks settle the promise of
     * that call.
     */
    private val speechRecognitionListener: (promise: Promise) -> SpeechRecognizerListener = { promise: Promise ->
        object : SpeechRecognizerListener {
            override fun readyToListen() {
                // A readiness callback that arrives before the service is marked started is
                // ignored.
                if (isServiceStarted) promise.resolve(null)
            }

            override fun cannotListen(reason: CannotListenReason) {
                if (isServiceStarted) {
                    // Stops the service with no promise to settle and resets shared state before
                    // rejecting the start promise.
                    this@SpeechRecognizerModule.doStopService()
                    cleanup()
                    promise.rejectWithException(
                        tag,
                        RuntimeException("Microphone is not available")
                    )
                }
            }

            override fun recognizedUtterances(candidates: List<String>, hasMore: Boolean) {
                // An empty candidate list produces no event.
                if (candidates.isEmpty()) return
                reactContext.doEmit(
                    eventName = "SpeechRecognizerUtterancesChanges",
                    onDataCreation = {
                        Arguments.createMap().apply {
                            // For example, candidates ["hi", "high"] with hasMore true emit
                            // {candidates: ["hi", "high"], hasMore: true}.
                            putArray("candidates", writableArrayOf(*candidates.toTypedArray()))
                            putBoolean("hasMore", hasMore)
                        }
                    },
                    onError = { exception -> InstrumentInjector.log_e(tag, exception.message, exception) })
            }

            override fun didError(exception: SpeechRecognizerException) {
                // Only the numeric error code reaches the caller; an errorCode of 3 gives the
                // message "Speech Recognition Error Code: 3".
                promise.rejectWithException(
                    tag,
                    RuntimeException("Speech Recognition Error Code: ${exception.errorCode}")
                )
            }
        }
    }

    @ReactMethod
    fun startService(
        options: ReadableMap?,
        promise: Promise
    ) {
        // A null result from valueOfIgnoreCase rejects the call before any controller is created.
        val microphonePosition =
            MicrophonePosition.valueOfIgnoreCase(options.getStringOrDefault("microphonePosition", ""))
        if (microphonePosition == null) {
            promise.rejectWithException(tag, IllegalArgumentException("Invalid Microphone Position"))
            return
        }
        // The language is required; an empty value, including a missing key that falls back to the
        // default, rejects the call.
        val language = options.getStringOrDefault("language", "")
        if (language.isEmpty()) {
            promise.rejectWithException(tag, IllegalArgumentException("Invalid Language"))
            return
        }
        // This check runs before any coroutine starts, so the promise is rejected at once on
        // devices without a recognition service.
        if (!SpeechRecognizer.isRecognitionAvailable(reactContext)) {
            promise.rejectWithException(
                tag,
                UnsupportedOperationException("Speech Recognition is not available")
            )
            return
        }
        // The promise is not resolved here; the listener's readyToListen callback resolves it
        // later, or an error rejects it.
        doStartService(language, microphonePosition, speechRecognitionListener(promise), promise)
    }

    @ReactMethod
    fun stopService(promise: Promise) {
        doStopService(promise)
    }

    @ReactMethod
    fun startRecognizing(options: ReadableMap?, promise: Promise) {
        doStartRecognizing(promise)
    }

    @ReactMethod
    fun stopRecognizing(promise: Promise) {
        doStopRecognizing(promise)
    }

    private fun doStartService(
        language: String,
        microphonePosition: MicrophonePosition,
        speechRecognizerListener: SpeechRecognizerListener,
        promise: Promise
    ) {
        // The controller is created and started inside the coroutine; its Result either sets the
        // started flag or leads to a rejection.
        moduleScope.launch {
            val controller = SpeechRecognizerController(reactContext)
            controller.startService(
                microphonePosition = microphonePosition,
                language = language,
                listener = speechRecognizerListener
            )
                .onSuccess { isServiceStarted = true }
                .onFailure { exception ->
                    doStopService()
                    cleanup()
                    promise.rejectWithException(tag, exception)
                }
            // The field is assigned only after startService returns, so a recognizing call made
            // during startup may find no controller and resolve without listening.
            speechRecognizerController = controller
        }
    }

    private fun doStopService(promise: Promise? = null) {
        moduleScope.launch {
            // Listening is stopped before the service itself.
            speechRecognizerController?.stopListening()
            // Without a controller there is nothing to stop, so the call simply succeeds
            speechRecognizerController?.stopService()
                ?.onSuccess { promise?.resolve(null) }
                ?.onFailure { promise?.rejectWithException(tag, it) }
                ?: promise?.resolve(null)
        }
    }

    private fun doStartRecognizing(promise: Promise) {
        moduleScope.launch {
            // With no controller, the call resets state and resolves rather than rejecting.
            if (speechRecognizerController == null) {
                cleanup()
                promise.resolve(null)
                return@launch
            }
            speechRecognizerController?.startListening()
                ?.onSuccess {
                    promise.resolve(null)
                }
                ?.onFailure { exception ->
                    cleanup()
                    promise.rejectWithException(tag, exception)
                }
        }
    }

    private fun doStopRecognizing(promise: Promise) {
        moduleScope.launch {
            // Mirrors doStartRecognizing: with no controller the call resolves, and a failure
            // clears state and rejects.
            if (speechRecognizerController == null) {
                cleanup()
                promise.resolve(null)
                return@launch
            }
            speechRecognizerController?.stopListening()
                ?.onSuccess {
                    promise.resolve(null)
                }
                ?.onFailure { exception ->
                    cleanup()
                    promise.rejectWithException(tag, exception)
                }
        }
    }

    /**
     * Resets only the shared fields and does not stop the controller, which is why failure paths
     * call doStopService first.
     */
    private fun cleanup() {
        speechRecognizerController = null
        isServiceStarted = false
    }
}
