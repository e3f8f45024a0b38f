/*
 * Exposes Android runtime-permission checks and requests to React Native, keyed by the permission
 * names in PermissionKeys. Both entry points go through doPermissionConfig, which resolves at once
 * when a key maps to no platform permission. A request that must ask the user stores a
 * PermissionRequest under the current requestCode, asks the activity with that code, and
 * onRequestPermissionsResult later runs and drops that entry.
 */
package com.renratro.hekarn.modules

import android.content.pm.PackageManager
import android.util.SparseArray
import com.renratro.hekarn.constants.permission.PermissionKeys
import com.renratro.hekarn.constants.permission.PermissionStatus
import com.renratro.hekarn.constants.permission.permissions
import com.renratro.hekarn.model.PermissionRequest
import com.renratro.hekarn.util.PermissionUtil
import com.renratro.hekarn.util.ext.rejectWithException
import com.renratro.hekarn.util.ext.getPermissionAwareActivity
import com.renratro.hekarn.util.resolvePermission
import com.renratro.hekarn.util.resolvePermissionNotNeeded
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.PermissionListener

class PermissionModule(private val reactContext: ReactApplicationContext) :
    HekaNativeModule(reactContext, "PermissionModule"), PermissionListener {
    private val tag = PermissionModule::class.java.simpleName

    /**
     * Used as the key for the next request and then incremented, so pending requests do not share
     * a key.
     */
    private var requestCode = 0

    private val permissionRequests = SparseArray<PermissionRequest>()

    /**
     * Returning true only once no requests are pending tells React Native this listener may be
     * released.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray): Boolean {
        permissionRequests[requestCode].callback.invoke(grantResults)
        permissionRequests.remove(requestCode)
        return permissionRequests.size() == 0
    }

    /**
     * Each PermissionStatus name maps to itself, so JS can compare resolved values against these
     * constants.
     */
    override fun getConstants(): MutableMap<String, Any> =
        hashMapOf("PermissionStatus" to PermissionStatus.values().associate {
            it.name to it.name
        })

    @ReactMethod
    fun getPermissionStatus(permission: String, promise: Promise) {
        doPermissionConfig(permission, promise) {
            PermissionUtil.checkPermissions(reactApplicationContext.baseContext, permissions[PermissionKeys.fromKey(permission)]) { isGranted, _, _ ->
                promise.resolvePermission(isGranted)
            }
        }
    }

    @ReactMethod
    fun requestPermission(permission: String, promise: Promise) = doPermissionConfig(permission, promise) {
        doRequestPermission(permission, promise)
    }

    // Runs the block only when the key maps to at least one platform permission
    private fun doPermissionConfig(permission: String, promise: Promise, block: () -> Unit) {
        // A key with no mapping is treated as an empty list and resolves as not needed.
        val permissionRequested = permissions[PermissionKeys.fromKey(permission)] ?: listOf()

        if (permissionRequested.isEmpty()) {
            promise.resolvePermissionNotNeeded()
        } else {
            block.invoke()
        }
    }

    private fun doRequestPermission(permission: String, promise: Promise) = try {
        val activity = reactContext.getPermissionAwareActivity()
        // The first callback answers directly; the second registers a pending request and asks the
        // user.
        PermissionUtil.requestPermissions(activity, permissions[PermissionKeys.fromKey(permission)], { isGranted, _, _ ->
            promise.resolvePermission(isGranted)
        }, { _, resultPermissions ->
            PermissionRequest { results ->
                val grantedResults = results[0] as IntArray

                // Every requested index must be PERMISSION_GRANTED; a missing entry counts as
                // denied, so two permissions with a one-element result array resolve false.
                for (item in resultPermissions.indices) {
                    if (grantedResults.getOrNull(item) != PackageManager.PERMISSION_GRANTED) {
                        promise.resolvePermission(false)
                        return@PermissionRequest
                    }
                }
                promise.resolvePermission(true)
            }.let {
                // Stored before the request is made so the result callback can find it under this
                // code.
                permissionRequests.put(requestCode, it)
            }
            activity.requestPermissions(resultPermissions.toTypedArray(), requestCode, this)
            requestCode++
        })
    } catch (e: IllegalStateException) {
        // Failure to obtain a permission-aware activity, or any other IllegalStateException here,
        // rejects the promise.
        promise.rejectWithException(tag, e)
    }
}
