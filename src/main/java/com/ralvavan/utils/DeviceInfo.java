/*
 * Collects device, screen, locale and application facts into a map for reporting. A single lazily
 * created instance holds the application context, and toDictionary reads the values fresh on each
 * call.
 */
package com.ralvavan.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;

import java.util.HashMap;
import java.util.Locale;

/**
 * What the device and the application are, for the stats.
 */
public class DeviceInfo {

    private static DeviceInfo _instance;

    private final Context _context;

    private DeviceInfo(Context context) {
        // The application context is kept so a passed Activity is not held for the life of the
        // process.
        _context = context.getApplicationContext();
    }

    public static synchronized DeviceInfo getInstance(Context context) {
        // Only the first caller's context is used. Later calls return the same instance whatever
        // they pass.
        if (_instance == null) {
            _instance = new DeviceInfo(context);
        }
        return _instance;
    }

    public HashMap<String, Object> toDictionary() {
        HashMap<String, Object> info = new HashMap<String, Object>();
        DisplayMetrics metrics = _context.getResources().getDisplayMetrics();
        info.put("os", "android");
        info.put("osVersion", Build.VERSION.RELEASE);
        info.put("manufacturer", Build.MANUFACTURER);
        info.put("model", Build.MODEL);
        info.put("screenWidth", metrics.widthPixels);
        info.put("screenHeight", metrics.heightPixels);
        // densityDpi is the screen's density bucket, not the physical dpi.
        info.put("screenDensity", metrics.densityDpi);
        info.put("locale", Locale.getDefault().toString());
        info.put("appId", _context.getPackageName());
        try {
            PackageInfo pi = _context.getPackageManager().getPackageInfo(_context.getPackageName(), 0);
            info.put("appVersion", pi.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // The appVersion key is always present, holding an empty string when the package
            // lookup fails.
            info.put("appVersion", "");
        }
        return info;
    }
}
