/*
 * Holds one HardwareButtonsObserver and its listener between startUpdates and stopUpdates. The
 * host activity must pass key events in through dispatchKeyEvent; the observer forwards them only
 * while it is running. With lifecycleAware, host pause stops the observer and sets paused. A later
 * resume restarts it with the same listener. When updates are not lifecycle-aware, pause leaves
 * them running.
 */
package com.renratro.hekarn.controller

import android.view.KeyEvent
import com.renratro.diag.engine.util.Action1
import com.renratro.diag.engine.util.Result
import com.renratro.diag.execution.Schedulers
import com.renratro.diag.hardware.keys.HardwareButton
import com.renratro.diag.hardware.keys.HardwareButtonEvent
import com.renratro.diag.hardware.keys.HardwareButtonsObserver
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.ReactContext

/**
 * Observes hardware buttons. Key events reach the observer only through dispatchKeyEvent, and only
 * while started. Lifecycle-aware updates stop on pause and restart on resume; others keep running,
 * as the power key's screen-off pauses the host.
 */
class HardwareButtonController(val reactContext: ReactContext) : LifecycleEventListener {
    private val tag = HardwareButtonController::class.java.simpleName
    /**
     * Non-null only between a successful startUpdates and the next stopUpdates.
     */
    private var observer: HardwareButtonsObserver? = null
    private var listener: Action1<HardwareButtonEvent>? = null
    /**
     * Set from each startUpdates call.
     */
    private var lifecycleAware = true
    /**
     * True only while a lifecycle-aware pause has stopped the observer.
     */
    private var paused = false

    init {
        reactContext.addLifecycleEventListener(this)
    }

    override fun onHostResume() {
        // Local copy so the nullable property can be passed as a non-null listener.
        val listener = listener
        // Restarts only what this controller stopped on pause; a plain resume with nothing stopped
        // does nothing.
        if (paused && listener != null) {
            observer?.startUpdates(Schedulers.MAIN(), listener)
        }
        // Cleared even when nothing restarted, so the next pause is handled normally.
        paused = false
    }

    override fun onHostPause() {
        // Checking !paused keeps a second pause from stopping the observer twice.
        if (lifecycleAware && !paused && listener != null) {
            observer?.stopUpdates()
            paused = true
        }
    }

    override fun onHostDestroy() {
        stopUpdates()
    }

    fun startUpdates(
        buttons: List<HardwareButton>,
        lifecycleAware: Boolean,
        listener: Action1<HardwareButtonEvent>
    ): Result<Unit> = try {
        // Ends any previous observer first, so only one observer runs at a time.
        stopUpdates()
        val observer = HardwareButtonsObserver(buttons)
        // Started before the fields are stored; if it throws, the fields stay null as stopUpdates
        // left them.
        observer.startUpdates(Schedulers.MAIN(), listener)
        this.observer = observer
        this.listener = listener
        this.lifecycleAware = lifecycleAware
        Result.success(Unit)
    } catch (e: Exception) {
        Result.failure(e)
    }

    fun stopUpdates(): Result<Unit> = try {
        // Skips stopping an observer that a pause already stopped.
        if (listener != null && !paused) observer?.stopUpdates()
        observer = null
        listener = null
        // Reset so a later resume does not restart the discarded observer.
        paused = false
        Result.success(Unit)
    } catch (e: Exception) {
        Result.failure(e)
    }

    fun dispatchKeyEvent(keyEvent: KeyEvent): Boolean {
        // Returns false when there is no observer or it is paused; returns true once the key code
        // and action have been passed on.
        val observer = observer ?: return false
        if (listener == null || paused) return false
        observer.notify(keyEvent.keyCode, keyEvent.action)
        return true
    }
}
