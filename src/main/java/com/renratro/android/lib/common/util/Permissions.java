/*
 * Answers runtime permission questions for this app: whether a permission or a permission group is
 * granted, whether an app-op is allowed, and whether a rationale should be shown. A group name is
 * expanded by requestedPermissions into the permissions this app requests in that group, and the
 * single-name checks then run over that array. Failed lookups are logged and turned into null
 * results instead of exceptions.
 */
package com.renratro.android.lib.common.util;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.PermissionInfo;
import android.os.Build;

import com.renratro.android.lib.log.Logger;
import com.renratro.android.lib.log.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class Permissions
{
    private static final Logger sLogger = LoggerFactory.getLogger(Permissions.class);

    /**
     * Below M, permissions are granted at install time, so the package manager's record is the
     * answer. From M on, a group counts only when every member the app requests is granted, and a
     * group with no requested members gives null and so false.
     */
    public static boolean granted(Context context, String perm)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            PackageManager packageManager = context.getPackageManager();
            String packageName = context.getPackageName();
            int granted = packageManager.checkPermission(perm, packageName);
            return (granted == PackageManager.PERMISSION_GRANTED);
        }

        if (isPermissionGroup(perm))
        {
            return granted(context, requestedPermissions(context, perm));
        }

        return (context.checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Every entry must be granted: an empty array passes and a null array fails. Below M it
     * returns true without checking the entries.
     */
    public static boolean granted(Context context, String[] perms)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            return true;
        }

        if (perms == null)
        {
            return false;
        }

        for (String perm : perms)
        {
            if (!granted(context, perm))
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Checks an app-op by its string name for this app's own uid and package. Only MODE_ALLOWED
     * counts, so any other mode gives false, and so does any release before KitKat.
     */
    public static boolean allowedOp(Context context, String permOp)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
        {
            return false;
        }

        ApplicationInfo appInfo = context.getApplicationInfo();
        AppOpsManager mgr = SystemServices.getSystemService(context, Context.APP_OPS_SERVICE);

        final int result;

        // The string-op check is called unsafeCheckOpNoThrow from Q on and checkOpNoThrow before
        // it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            result = mgr.unsafeCheckOpNoThrow(permOp, appInfo.uid, appInfo.packageName);
        }
        else
        {
            result = mgr.checkOpNoThrow(permOp, appInfo.uid, appInfo.packageName);
        }

        return (result == AppOpsManager.MODE_ALLOWED);
    }

    /**
     * Indicates whether a rationale should be shown before requesting the permission
     * or permission group. Always true before Android M.
     */
    public static boolean shouldShowRationale(Activity activity, String perm)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            return true;
        }

        if (isPermissionGroup(perm))
        {
            return shouldShowRationale(activity, requestedPermissions(activity, perm));
        }

        return activity.shouldShowRequestPermissionRationale(perm);
    }

    /**
     * Indicates whether a rationale should be shown for any of the given permissions.
     * Always true before Android M, false for a null array.
     */
    public static boolean shouldShowRationale(Activity activity, String[] perms)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            return true;
        }

        if (perms == null)
        {
            return false;
        }

        for (String perm : perms)
        {
            if (shouldShowRationale(activity, perm))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * A name counts as a group by its prefix alone, so android.permission-group.CAMERA is a group
     * and android.permission.CAMERA is not; null is never a group.
     */
    private static boolean isPermissionGroup(String perm)
    {
        if (perm == null)
        {
            return false;
        }

        return perm.startsWith("android.permission-group");
    }

    /**
     * Never returns an empty array: a non-group name, a failed package lookup or a group with no
     * requested members all give null.
     */
    public static String[] requestedPermissions(Context context, String permissionGroup)
    {
        if (!isPermissionGroup(permissionGroup))
        {
            return null;
        }

        String legacyGroup = lookupLegacyGroup(permissionGroup);

        List<String> permissions = null;
        try
        {
            String packageName = context.getPackageName();
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
            String[] all = packageInfo.requestedPermissions;

            for (String name : all)
            {
                PermissionInfo permissionInfo;
                try
                {
                    permissionInfo = packageManager.getPermissionInfo(name, 0);
                }
                catch (NameNotFoundException e)
                {
                    // A requested permission the device does not define is skipped instead of
                    // failing the whole group.
                    sLogger.warn("Unable to load permission info: %s. Consider adding android:maxSdkVersion on the missing permission.", name);
                    continue; // skip to the next one
                }

                if (!legacyGroup.equals(permissionInfo.group))
                {
                    continue; // skip to the next one
                }

                if (permissions == null)
                {
                    permissions = new ArrayList<String>();
                }

                permissions.add(permissionInfo.name);
            }
        }
        catch (NameNotFoundException e)
        {
            sLogger.error("Unable to load package permissions", e);
            return null;
        }

        if (permissions == null)
        {
            return null;
        }

        String[] ret = new String[permissions.size()];

        permissions.toArray(ret);

        return ret;
    }

    /**
     * A group name is returned unchanged; otherwise PermissionInfo.group supplies it, and that can
     * be null for a permission declared without a group.
     */
    public static String getPermissionGroup(Context context, String perm)
    {
        if (isPermissionGroup(perm))
        {
            return perm;
        }

        try
        {
            PackageManager packageManager = context.getPackageManager();
            PermissionInfo permissionInfo = packageManager.getPermissionInfo(perm, 0);
            return permissionInfo.group;
        }
        catch (NameNotFoundException e)
        {
            sLogger.error("Unable to load permission info: %s", e, perm);
            return null;
        }
    }

    /**
     * Below M, the contacts permissions report the SOCIAL_INFO group, so the CONTACTS name is
     * mapped to it there; every other name passes through unchanged.
     */
    private static String lookupLegacyGroup(String group)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            if ("android.permission-group.CONTACTS".equals(group))
            {
                return "android.permission-group.SOCIAL_INFO";
            }
        }

        return group;
    }
}
