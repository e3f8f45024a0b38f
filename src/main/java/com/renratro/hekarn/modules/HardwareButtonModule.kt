/*
 * Exposes hardware button scanning to React Native. startScan turns the requested key names into
 * HardwareButton objects and hands them to a HardwareButtonController together with a listener.
 * The host sends key events through dispatchKeyEvent to that same controller. The listener emits a
 * HardwareButtonChanged event to JS only for the key and action pairs in expectedActions. stopScan
 * ends the updates, and the companion holds the instance that dispatchKeyEvent is called on.
 */
package com.renratro.hekarn.modules

import android.view.KeyEvent
import com.renratro.diag.engine.util.Action1
import com.renratro.diag.hardware.keys.HardwareButton
import com.renratro.diag.hardware.keys.HardwareButtonEvent
import com.renratro.hekarn.controller.HardwareButtonController
import com.renratro.hekarn.core.util.ext.nameToUpperCase
import com.renratro.hekarn.util.HardwareButtonUtil
import com.renratro.hekarn.util.ext.doEmit
import com.renratro.hekarn.util.ext.getArrayOrDefault
import com.renratro.hekarn.util.ext.getBooleanOrDefault
import com.renratro.hekarn.util.ext.rejectWithException
import com.renratro.hekarn.util.ext.toArrayListString
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.fullstory.instrumentation.InstrumentInjector

// Key actions reported to JS: volume keys on release, power key on press.
private val expectedActions = mapOf(
    HardwareButton.Key.VolumeDownKey to HardwareButton.Action.ACTION_UP,
    HardwareButton.Key.VolumeUpKey to HardwareButton.Action.ACTION_UP,
    HardwareButton.Key.PowerKey to HardwareButton.Action.ACTION_DOWN,
)

/**
 * Shared through of(), which keeps one instance (of the latest React context) so dispatchKeyEvent
 * reaches the controller that startScan configured.
 */
class HardwareButtonModule(private val reactContext: ReactApplicationContext) :
    HekaNativeModule(reactContext, "HardwareButtonModule") {

    private val tag = HardwareButtonModule::class.simpleName

    // There is one controller per module instance, and startScan, stopScan and dispatchKeyEvent
    // all go through it, so they only meet when called on the same instance.
    private val hardwareButtonController = HardwareButtonController(reactContext)

    // The controller calls this for each button event. An event goes to JS only when its key is in
    // expectedActions and its action matches, so VolumeUpKey with ACTION_DOWN is dropped while
    // VolumeUpKey with ACTION_UP is emitted.
    private val startScanListener = Action1<HardwareButtonEvent> { hardwareButtonEvent ->
        if (expectedActions.containsKey(hardwareButtonEvent.key) && expectedActions[hardwareButtonEvent.key] == hardwareButtonEvent.action) {
            // The payload is built in a lambda handed to doEmit, and the key uses the same
            // nameToUpperCase form as the values from getConstants.
            val onSuccess = {
                Arguments.createMap().apply {
                    putString("hardwareButtonKey", hardwareButtonEvent.key.nameToUpperCase())
                }
            }
            // Emission errors are only logged, since an event has no promise to reject.
            val onError: (Exception) -> Unit = { exception: Exception ->
                InstrumentInjector.log_e(tag, exception.message, exception)
            }
            reactContext.doEmit("HardwareButtonChanged", onSuccess, onError)
        }
    }

    // Each key name maps to itself, so JS can refer to keys by constant, and the values equal the
    // hardwareButtonKey field of emitted events.
    override fun getConstants(): MutableMap<String, Any> =
        hashMapOf(
            "HardwareButtonKey" to HardwareButton.Key.values().associate { it.nameToUpperCase() to it.nameToUpperCase() }
        )

    @ReactMethod
    fun getAvailableButtons(promise: Promise) {
        // This is a fixed list of three keys, not read from the device, and it is the same set as
        // the keys in expectedActions.
        val availableButtons = listOf(
            HardwareButton.Key.VolumeUpKey,
            HardwareButton.Key.VolumeDownKey,
            HardwareButton.Key.PowerKey,
        ).map { it.nameToUpperCase() }

        val availableButtonsAsReactArray = Arguments.makeNativeArray<Any>(availableButtons.toTypedArray())

        val availableButtonsAsReactMap = Arguments.createMap().apply {
            putArray("availableButtons", availableButtonsAsReactArray)
        }

        promise.resolve(availableButtonsAsReactMap)
    }

    @ReactMethod
    fun startScan(options: ReadableMap, promise: Promise) {
        // It is declared outside the try so the parsed list is still available to the checks
        // below.
        var hardwareButtons: List<HardwareButton>? = null
        try {
            // A missing hardwareButtonKeys entry yields null, which is rejected below as empty.
            // Any exception thrown while converting or mapping a name rejects the promise here
            // instead.
            hardwareButtons = options.getArrayOrDefault("hardwareButtonKeys", null)?.toArrayListString()?.map {
                HardwareButton.from(HardwareButtonUtil.fromStringKey(it), reactContext)
            }
        } catch (exception: Exception) {
            promise.rejectWithException(tag = tag, throwable = exception)
            return
        }

        // This covers both a missing entry and an empty array, so the controller is never started
        // with no buttons.
        if (hardwareButtons.isNullOrEmpty()) {
            promise.rejectWithException(
                tag = tag,
                throwable = IllegalArgumentException("hardwareButtons is empty"),
            )
            return
        }

        // lifecycleAware defaults to true when the option is absent.
        val lifecycleAware = options.getBooleanOrDefault("lifecycleAware", true)

        hardwareButtonController.startUpdates(hardwareButtons, lifecycleAware, startScanListener)
            .onSuccess { promise.resolve(null) }
            .onFailure {
                // Updates are stopped after a failed start, so whatever the start set up is torn
                // down before JS hears of the failure.
                hardwareButtonController.stopUpdates()
                promise.rejectWithException(tag = tag, throwable = it)
            }
    }

    @ReactMethod
    fun stopScan(promise: Promise) {
        hardwareButtonController.stopUpdates()
            .onSuccess { promise.resolve(null) }
            .onFailure { promise.rejectWithException(tag = tag, throwable = it) }
    }

    // The host enters here with key events, which reach the listener only if startScan configured
    // this same instance's controller.
    fun dispatchKeyEvent(keyEvent: KeyEvent) {
        hardwareButtonController.dispatchKeyEvent(keyEvent)
    }

    companion object {
        private var instance: HardwareButtonModule? = null

        @JvmStatic
        fun of(reactContext: ReactApplicationContext? = null): HardwareButtonModule {
            // A new instance is made only when a context is given and it differs from the held
            // one. A call with no argument returns the current instance.
            if (reactContext != null && instance?.reactContext != reactContext) {
                instance = HardwareButtonModule(reactContext = reactContext)
            }
            // This throws if no instance exists yet, so the first call must pass a context.
            return instance as HardwareButtonModule
        }
    }
}
