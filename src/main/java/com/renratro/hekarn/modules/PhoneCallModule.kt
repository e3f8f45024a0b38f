/*
 * Starts a phone call from JS once the CALL permission is granted. makeCall checks the number and
 * permission, then launches an ACTION_CALL activity for result under an incrementing request code.
 * The module registers as an activity event listener so results with a known code drop their
 * ongoingOutbound entry.
 */
package com.renratro.hekarn.modules

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.util.SparseArray
import com.renratro.hekarn.constants.permission.PermissionKeys
import com.renratro.hekarn.constants.permission.permissions
import com.renratro.hekarn.util.PermissionUtil
import com.renratro.hekarn.util.ext.getStringOrDefault
import com.renratro.hekarn.util.ext.rejectWithException
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap

/**
 * Implementation of Basic Call Module
 */

class PhoneCallModule(private val reactContext: ReactApplicationContext) :
    HekaNativeModule(reactContext, "PhoneCallModule"), ActivityEventListener {

    private val tag = PhoneCallModule::class.java.simpleName

    private var requestCode = 0

    /**
     * Keyed by activity request code; entries are removed when the matching activity result
     * arrives.
     */
    private val ongoingOutbound = SparseArray<Promise>()

    /**
     * Registration is what makes onActivityResult reach this module.
     */
    init {
        reactContext.addActivityEventListener(this)
    }

    override fun onNewIntent(intent: Intent?) {}

    /**
     * Results for codes not in the map are ignored.
     */
    override fun onActivityResult(activity: Activity?, requestCode: Int, resultCode: Int, data: Intent?) {
        if (ongoingOutbound.indexOfKey(requestCode) >= 0) {
            ongoingOutbound.remove(requestCode)
        }
    }

    /**
     * Function to initiate Phone Call
     * @param options - contains PhoneNumber
     * @param promise
     */

    @ReactMethod
    fun makeCall(options: ReadableMap, promise: Promise) {
        // A missing key falls back to the default, so only an explicitly empty value is rejected
        // below.
        val number = options.getStringOrDefault("phoneNumber", "111")
        if (number.isEmpty()) {
            promise.rejectWithException(tag, IllegalArgumentException("Invalid Phone Number"))
            return
        }
        PermissionUtil.checkPermissions(reactContext, permissions[PermissionKeys.CALL]) { isGranted, _, _ ->
            if (isGranted) {
                try {
                    val intent = Intent(Intent.ACTION_CALL)
                    intent.data = Uri.parse("tel:$number")
                    // The code is incremented only after the activity starts, and the promise
                    // resolves once the call screen is launched, not when the call ends.
                    currentActivity!!.startActivityForResult(intent, requestCode)
                    requestCode++
                    promise.resolve(null)
                } catch (e: Exception) {
                    promise.rejectWithException(tag, e)
                }
            } else {
                // Without the grant no intent is sent and the caller gets a SecurityException.
                promise.rejectWithException(tag, SecurityException("Call Permission is denied"))
            }
        }
    }
}
