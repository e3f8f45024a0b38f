/*
 * Lists the other installed packages whose signing certificate matches this app's, comparing
 * signatures package by package.
 */
package com.renratro.android.lib.common.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

public class Packages
{
    /**
     * The other installed packages signed with this app's certificate; this app itself is left out.
     */
    public static List<String> getPackagesWithSharedSignature(final Context context)
    {
        final PackageManager packageManager = context.getPackageManager();
        final String self = context.getPackageName();
        final List<String> packages = new ArrayList<String>();
        for(final PackageInfo info : packageManager.getInstalledPackages(0))
        {
            // The app itself is skipped because it would always match itself. Only SIGNATURE_MATCH
            // counts, so unsigned or differently signed packages are left out.
            if(!self.equals(info.packageName) && packageManager.checkSignatures(self, info.packageName) == PackageManager.SIGNATURE_MATCH)
            {
                packages.add(info.packageName);
            }
        }
        return packages;
    }
}
