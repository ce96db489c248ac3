/*
 * Builds a diagnostic description of the installed app and the device: version code and name, last
 * update time, the registered car id and username from the API preferences, and Build fields. If
 * the package manager cannot find the app's own package, a shorter string without version details
 * is returned instead, so callers always get text.
 */
package com.pelbetix.lib.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.pelbetix.api.ApiHelper;

import java.util.Date;

/**
 * Simple version helper to identify the build.
 */
public class AppVersion {
    final static private String TAG = AppVersion.class.getSimpleName();

    public static String get(Context context) {
        String version;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            SharedPreferences apiPreferences = ApiHelper.apiPreferences(context);
            // The update time goes through DateHelper.fullDate, so it reads as today plus a time
            // or as a date and time; a missing car id prints -1 and a missing username prints
            // unknown.
            version = String.format("(version-%d/%s, %s, car=%d, username=%s)\n(build: manufacturer=%s, board=%s, display=%s, codename=%s, sdk=%d, device=%s, model=%s)",
                    packageInfo.versionCode,
                    packageInfo.versionName,
                    DateHelper.fullDate(context, new Date(packageInfo.lastUpdateTime)),
                    apiPreferences.getInt("registeredCarId", -1),
                    apiPreferences.getString("username", "unknown"),
                    Build.MANUFACTURER,
                    Build.BOARD,
                    Build.DISPLAY,
                    Build.VERSION.CODENAME,
                    Build.VERSION.SDK_INT,
                    Build.DEVICE,
                    Build.MODEL
            );

        } catch (PackageManager.NameNotFoundException wtf) {
            // Log.wtf records the lookup failure before the fallback string is built.
            Log.wtf(TAG, wtf);
            SharedPreferences apiPreferences = ApiHelper.apiPreferences(context);
            version = String.format("(unknown version, car=%d, username=%s)(build: manufacturer=%s, board=%s, display=%s, codename=%s, sdk=%d, device=%s, model=%s)",
                    apiPreferences.getInt("registeredCarId", -1),
                    apiPreferences.getString("username", "unknown"),
                    Build.MANUFACTURER,
                    Build.BOARD,
                    Build.DISPLAY,
                    Build.VERSION.CODENAME,
                    Build.VERSION.SDK_INT,
                    Build.DEVICE,
                    Build.MODEL
            );
        }
        return version;
    }
}
