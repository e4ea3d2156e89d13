/*
 * Reads this app's own package record, with signatures, and exposes its package name and version
 * code. If the lookup throws NameNotFoundException, packageInfo stays null, so both getters depend
 * on the constructor having found the package.
 */
package com.hd.mdvr;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class AppPakageManager {
    private PackageInfo packageInfo = null;
    private PackageManager pm = null;

    public AppPakageManager(Context context)
    {
        pm = context.getPackageManager();

        try{
            packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

    }

    public String getPackageName()
    {
        return packageInfo.packageName;
    }

    public int getVersionCode()
    {
        return packageInfo.versionCode;
    }
}
