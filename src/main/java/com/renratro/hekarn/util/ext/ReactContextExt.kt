/*
 * Null-tolerant React context helpers for resource lookup, permission-aware activity access and
 * the locale, and for sending events to JS or blocks to the UI manager. The sending helpers look
 * up their module on each call and do nothing when the context or the module is null.
 */
package com.renratro.hekarn.util.ext

import android.os.Build
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.facebook.react.modules.core.PermissionAwareActivity
import com.facebook.react.uimanager.UIBlock
import com.facebook.react.uimanager.UIManagerModule
import com.facebook.react.uimanager.events.RCTEventEmitter
import java.util.Locale

internal fun ReactContext?.getIdentifier(name: String, defType: String): Int {
    // Returns 0, Android's no-resource value, when the context or its resources are null or the
    // name is not found.
    return this?.resources?.getIdentifier(name, defType, packageName) ?: 0
}

internal fun ReactContext?.getPermissionAwareActivity(): PermissionAwareActivity {
    val activity = this?.currentActivity ?: throw IllegalStateException(
        "Tried to use permissions API while not attached to an "
            + "Activity.")

    return if (activity is PermissionAwareActivity) {
        activity
    } else {
        throw IllegalStateException(
            "Tried to use permissions API but the host Activity doesn't"
                + " implement PermissionAwareActivity.")
    }
}

internal fun ReactContext?.getLocale(): Locale {
    // A null context throws NullPointerException here; on N and later the first configured locale
    // is used.
    val configuration = this?.resources?.configuration!!

    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        configuration.locales.get(0)
    } else {
        @Suppress("DEPRECATION")
        configuration.locale
    }
}


internal fun ReactContext?.emit(eventName: String, data: Any? = null) {
    this?.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)?.emit(eventName, data)
}

internal fun ReactContext?.doEmit(
    eventName: String,
    onDataCreation: () -> WritableMap,
    onError: ((Exception) -> Unit)? = null,
    onSuccess: () -> Unit = {}
) {
    try {
        // The payload is built inside the try, so an exception from onDataCreation, emit or
        // onSuccess goes to onError, and is dropped when onError is null.
        emit(eventName, onDataCreation())
        onSuccess()
    } catch (error: Exception) {
        onError?.invoke(error)
    }
}

internal fun ReactContext?.receiveEvent(viewId: Int, eventName: String, event: WritableMap? = null) {
    this?.getJSModule(RCTEventEmitter::class.java)?.receiveEvent(viewId, eventName, event)
}

internal fun ReactContext?.addUIBlock(block: UIBlock) {
    this?.getNativeModule(UIManagerModule::class.java)?.addUIBlock(block)
}
