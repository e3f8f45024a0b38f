package com.renratro.hekarn.util

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Process
import com.facebook.react.modules.core.PermissionAwareActivity

object PermissionUtil {

    /**
     * Only the last dot-separated part is looked up as a Manifest.permission field. For example
     * "android.permission.CAMERA" checks the CAMERA field.
     */
    fun permissionExists(permission: String) = try {
        Manifest.permission::class.java.getField(permission.split(".").last())
        true
    } catch (e: NoSuchFieldException) {
        false
    }

    /**
     * @return Whether the specified permission is allowed for the given context.
     */
    fun checkPermission(context: Context, permission: String): Boolean {
        // Below M, permissions are granted at install time, so the process pid/uid check gives the
        // result.
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            context.checkPermission(
                permission, Process.myPid(), Process.myUid()
            ) == PackageManager.PERMISSION_GRANTED
        } else {
            context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * @return Whether all the specified permissions are allowed for the given context.
     */
    fun checkPermission(context: Context, permissions: List<String>): Boolean {
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Below M the fold short-circuits through && once a check fails; M and above use all.
            // Both return true for an empty list.
            permissions.fold(true) { previousResult, permission ->
                previousResult && checkPermission(context, permission)
            }
        } else {
            permissions.all { permission ->
                checkPermission(context, permission)
            }
        }
    }

    /**
     * @return the lists of granted and denied permissions for the given context.
     */
    fun checkPermissions(
        context: Context, permissions: List<String>?,
        onResult: (allGranted: Boolean, granted: List<String>, denied: List<String>) -> Unit
    ) {
        val grantedPermissions = mutableListOf<String>()
        val deniedPermissions = mutableListOf<String>()
        permissions?.forEach { permission ->
            if (!permissionExists(permission)) {
                // Names with no Manifest.permission field are denied without asking the system.
                deniedPermissions += permission
                return@forEach
            }

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

                val permissionGranted = context.checkPermission(
                    permission, Process.myPid(), Process.myUid()
                ) == PackageManager.PERMISSION_GRANTED
                if (permissionGranted) {
                    grantedPermissions += permission
                } else {
                    deniedPermissions += permission
                }
            } else {

                if (context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                    grantedPermissions += permission
                } else {
                    deniedPermissions += permission
                }
            }
        }
        // allGranted is true when permissions is null or empty, since 0 granted equals 0
        // requested.
        onResult(
            grantedPermissions.size == (permissions ?: listOf()).size,
            grantedPermissions,
            deniedPermissions
        )
    }

    /**
     * Requests a given permission from a {@link PermissionAwareActivity}. In case of Android is less than M,
     * onRequestPermissionsResult will never get called. So that needs to be handled in here.
     * 1. permission already granted (or Android below M): onImmediateResult callback with the result
     * 2. otherwise: onHandoffRequest callback with the permission and whether a rationale should be shown
     *
     * @param permission           permission that needs to get permitted from user
     * @param onImmediateResult    callback with the result when no request to the user is needed
     * @param onHandoffRequest     callback with the permission that needs to be requested from the user
     */
    fun requestPermission(
        permissionAwareActivity: PermissionAwareActivity,
        permission: String,
        onImmediateResult: ((hasPermission: Boolean) -> Unit)? = null,
        onHandoffRequest: ((rationaleRequired: BooleanArray, permissions: List<String>) -> Unit)? = null
    ) {
        // Below M, no runtime request is possible, so the result is always reported immediately.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            val permissionGranted = permissionAwareActivity.checkPermission(
                permission, Process.myPid(), Process.myUid()
            )
            val hasPermission = permissionGranted == PackageManager.PERMISSION_GRANTED
            onImmediateResult?.invoke(hasPermission)
            return
        }

        val hasPermission =
            permissionAwareActivity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
        if (hasPermission) {
            onImmediateResult?.invoke(true)
            return
        }

        val showRationale =
            permissionAwareActivity.shouldShowRequestPermissionRationale(permission)
        // The one-element array matches the list built with it, index for index.
        onHandoffRequest?.invoke(booleanArrayOf(showRationale), listOf(permission))
    }

    /**
     * Allows a group of permission request to a {@link PermissionAwareActivity}. In case of Android is less than M,
     * onRequestPermissionsResult will never get called. So that needs to be handled in here.
     * @param permissions           permissions that need to get granted from user
     * @param onImmediateResult     callback with the result when no permission needs to be requested from the user
     * @param onHandoffRequest      callback with the permissions that need to be requested from the user and whether a rationale should be shown for each
     */
    fun requestPermissions(
        permissionAwareActivity: PermissionAwareActivity,
        permissions: List<String>?,
        onImmediateResult: ((allGranted: Boolean, granted: List<String>, denied: List<String>) -> Unit)? = null,
        onHandoffRequest: ((rationaleRequired: BooleanArray, permissions: List<String>) -> Unit)? = null
    ) {
        val grantedPermissions = mutableListOf<String>()
        val deniedPermissions = mutableListOf<String>()
        // Holds permissions that are known but not yet granted on M and above; only these are sent
        // for a user request.
        val manualGrantPermission = mutableListOf<String>()

        permissions?.forEach { permission ->
            if (!permissionExists(permission)) {
                deniedPermissions += permission
                return@forEach
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

                val permissionGranted = permissionAwareActivity.checkPermission(
                    permission, Process.myPid(), Process.myUid()
                )
                if (permissionGranted == PackageManager.PERMISSION_GRANTED) {
                    grantedPermissions += permission
                } else {
                    deniedPermissions += permission
                }

            } else {
                if (permissionAwareActivity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                    grantedPermissions += permission
                } else {
                    manualGrantPermission += permission
                }
            }

        }

        // Unlike checkPermissions, allGranted is false here for an empty or null list, because at
        // least one permission must be granted.
        if (manualGrantPermission.isEmpty()) {
            onImmediateResult?.invoke(
                grantedPermissions.isNotEmpty() && deniedPermissions.isEmpty(),
                grantedPermissions,
                deniedPermissions
            )
        } else {
            // One flag per manual permission, in the same order as the list passed with it.
            val rationaleRequired = manualGrantPermission.map { permission ->
                permissionAwareActivity.shouldShowRequestPermissionRationale(permission)
            }.toBooleanArray()
            // When any permission needs the user, onImmediateResult is not called, and permissions
            // already granted or denied are not reported.
            onHandoffRequest?.invoke(rationaleRequired, manualGrantPermission)
        }

    }

}
