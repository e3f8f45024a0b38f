/*
 * Wraps permission checks and requests for one Activity, branching on API level 23 (Marshmallow).
 * Write-settings and notification-policy access are granted on system settings screens from that
 * level on, so they are requested with intents. Ordinary runtime permissions go through
 * checkSelfPermission and requestPermissions. Two flags record whether those settings screens were
 * launched, so a caller returning to the activity can tell that a request was made.
 */
package com.renratro.diag.engine;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.renratro.diag.statistic.DiagLogger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class PermissionChecker {
    private final Activity activity;
    private boolean writeSettingRequested;
    private boolean notificationPolicyRequested;

    public PermissionChecker(WeakReference<Activity> activityWeakReference) {
        // If the weak reference was already cleared, activity is null and every later method that
        // uses it throws NullPointerException.
        activity = activityWeakReference.get();
        // the activity is held strongly from here on
    }

    public void requestWriteSettingPermission(int requestCode) {
        // From Marshmallow on, WRITE_SETTINGS cannot be granted by a runtime dialog. The settings
        // screen for this package is opened instead, and its result comes back to the activity
        // under requestCode.
        if (isOSGTEqMarshmallow()) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:" + activity.getPackageName()));

            activity.startActivityForResult(intent, requestCode);
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_SETTINGS}, requestCode);
        }

        // Set on both branches; it records that a request was launched, not that it was granted.
        writeSettingRequested = true;
    }

    public void requestNotificationPolicyPermission () {
        // Below Marshmallow nothing is launched, the flag stays false, and
        // hasNotificationPolicyPermission reports true.
        if (isOSGTEqMarshmallow()) {
            Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
            activity.startActivity(intent);

            notificationPolicyRequested = true;
        }
    }

    public boolean hasWriteSettingPermission() {
        boolean result;
        if (isOSGTEqMarshmallow()) {
            // On Marshmallow and above, Settings.System.canWrite reflects the toggle on the
            // settings screen rather than a runtime grant.
            result = Settings.System.canWrite(activity);
        } else {
            result = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_SETTINGS) == PackageManager.PERMISSION_GRANTED;
        }
        DiagLogger.i("Has Write Permission? " + result);
        return result;
    }

    public boolean hasNotificationPolicyPermission() {
        boolean result = true;
        // Uses the same threshold as isOSGTEqMarshmallow, since 23 is Marshmallow.
        if(isOSGreaterThanEqual(23)) {
            NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            // requireNonNull throws if the notification service is unavailable, instead of
            // reporting no access.
            result = Objects.requireNonNull(notificationManager).isNotificationPolicyAccessGranted();
        }
        DiagLogger.i("Has Notification Policy Permission? " + result);
        return result;
    }

    public boolean hasPermission(String... permissions) {
        boolean result = true;
        // Stops at the first denied permission and returns false; an empty argument list returns
        // true.
        for (String permission : permissions) {
            if (isOSGTEqMarshmallow()) {
                result = activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
            } else {
                result = ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
            }
            if (!result) {
                break;
            }
        }
        return result;
    }

    public void checkAndRequestPermissions(int requestCode, String... permissions) {
        List<String> needed = new ArrayList<>();
        // Collects only the permissions that have not been granted yet, so already granted ones
        // are not asked again.
        for (String permission : permissions) {
            if (isOSGTEqMarshmallow()) {
                if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    needed.add(permission);
                }
            } else {
                if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                    needed.add(permission);
                }
            }
        }

        // When everything is already granted, no request is made and the activity receives no
        // permission callback for this requestCode.
        if (!needed.isEmpty()) {
            String[] neededArray = needed.toArray(new String[needed.size()]);
            if (isOSGTEqMarshmallow()) {
                activity.requestPermissions(neededArray, requestCode);
            } else {
                ActivityCompat.requestPermissions(activity, neededArray, requestCode);
            }
        }
    }

    public boolean isOSGreaterThanEqual(int level) {
        // Compares the running SDK level, so a level of 23 on an API 22 device gives false.
        return Build.VERSION.SDK_INT >= level;
    }

    private boolean isOSGTEqMarshmallow() {
        return isOSGreaterThanEqual(Build.VERSION_CODES.M);
    }

    public boolean isWriteSettingRequested() {
        // Logs every query as well as returning the flag.
        DiagLogger.i("Write permission requested? " + writeSettingRequested);
        return writeSettingRequested;
    }

    public boolean isNotificationPolicyRequested() {
        return notificationPolicyRequested;
    }
}
