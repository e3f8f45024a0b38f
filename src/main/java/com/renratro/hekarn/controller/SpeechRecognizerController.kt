/*
 * Wraps a single SpeechRecognizer for the React bridge. startService builds a headset or main
 * recognizer and starts it, startListening and stopListening switch capture on that instance, and
 * stopService stops and drops it. All four methods run on the main dispatcher and return any
 * exception as Result.failure instead of throwing. The recognizer field is the shared state, so
 * startListening only succeeds after a successful startService. Host pause and destroy tear the
 * recognizer down on the controller's own coroutine scope.
 */
package com.renratro.hekarn.controller

import com.renratro.diag.engine.speechRecognizer.SpeechRecognizer
import com.renratro.diag.engine.speechRecognizer.SpeechRecognizerListener
import com.renratro.diag.engine.util.Result
import com.renratro.diag.execution.Interval
import com.renratro.hekarn.constants.MicrophonePosition
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.ReactContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Expose SpeechRecognizer APIs
 */
class SpeechRecognizerController(private val reactContext: ReactContext) : LifecycleEventListener {

    private val tag = SpeechRecognizerController::class.java.simpleName

    /**
     * Scope for lifecycle-triggered cleanup. Its Job is cancelled on host destroy, and coroutines
     * launched on it after that do not run their body.
     */
    private val moduleScope = CoroutineScope(Job() + Dispatchers.Main)
    /**
     * Null until startService succeeds, and null again after stopService. Every other method reads
     * this field.
     */
    private var speechRecognizer: SpeechRecognizer? = null


    init {
        reactContext.addLifecycleEventListener(this)
    }

    override fun onHostResume() {
    }

    /**
     * Pause fully stops the service and resume does nothing, so callers must call startService
     * again after returning to the foreground.
     */
    override fun onHostPause() {
        moduleScope.launch {
            stopListening()
            stopService()
        }
    }

    override fun onHostDestroy() {

        // Cancel comes last inside the launched coroutine, so both stop calls complete before the
        // scope's Job is cancelled.
        moduleScope.launch {
            stopListening()
            stopService()
            //Cancel the module coroutine scope
            moduleScope.cancel()
        }
    }

    /**
     * start service when a micphone option is selected
     */
    suspend fun startService(
        microphonePosition: MicrophonePosition,
        language: String,
        listener: SpeechRecognizerListener,
        minimumUtteranceDuration: Interval = Interval.millis(2000)
    ): Result<Unit> {
        return withContext(Dispatchers.Main) {
            try {
                // The branches differ only in the factory used. Any exception thrown here,
                // including from throwOnFailure, is returned as Result.failure by the catch below.
                when (microphonePosition) {
                    MicrophonePosition.HEADPHONES -> {
                        SpeechRecognizer.headsetSpeechRecognizer(
                            reactContext,
                            listener, language, minimumUtteranceDuration
                        )
                            .map {
                                // The instance is stored before start, so a later stopService can
                                // still reach it even if start throws.
                                speechRecognizer = it
                                speechRecognizer?.start()
                            }

                            .throwOnFailure()
                    }
                    MicrophonePosition.DEFAULTMIC -> {
                        SpeechRecognizer.mainSpeechRecognizer(
                            reactContext,
                            listener, language, minimumUtteranceDuration
                        )
                            .map {
                                speechRecognizer = it
                                speechRecognizer?.start()
                            }

                            .throwOnFailure()
                    }
                }
                Result.success(Unit)
            } catch (e: Exception) {
                Result.failure(e)
            }
        }
    }

    suspend fun stopService(): Result<Unit> {
        return withContext(Dispatchers.Main) {
            try {
                speechRecognizer?.stop()
                // Clearing the field makes a later startListening fail. Repeated stopService calls
                // succeed as no-ops.
                speechRecognizer = null
                Result.success(Unit)
            } catch (e: Exception) {
                Result.failure(e)
            }
        }
    }

    suspend fun startListening(): Result<Unit> {
        return withContext(Dispatchers.Main) {
            try {
                // With no recognizer, the !! throws NullPointerException, which the catch returns
                // as a failure result.
                speechRecognizer!!.startListening()
                Result.success(Unit)

            } catch (e: Exception) {
                Result.failure(e)
            }
        }
    }

    suspend fun stopListening(): Result<Unit> {
        return withContext(Dispatchers.Main) {
            try {
                speechRecognizer?.stopListening()
                Result.success(Unit)
            } catch (e: Exception) {
                Result.failure(e)
            }
        }
    }


}
