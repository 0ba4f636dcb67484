/*
 * Reads and writes string and boolean values in the app's private preferences file "zalsaro",
 * which it opens through the application context on every call.
 */
package com.zalsaro.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalsaro.HSApplication;

public class PrefHelper {
    private static SharedPreferences prefs() {
        return HSApplication.getAppContext().getSharedPreferences("zalsaro", Context.MODE_PRIVATE);
    }

    public static void putString(String key, String value) {
        // apply() saves to disk in the background, so the call returns before the write ends;
        // reads in the same process see the new value at once.
        prefs().edit().putString(key, value).apply();
    }

    public static String getString(String key) {
        // A missing key gives an empty string rather than null.
        return prefs().getString(key, "");
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return prefs().getBoolean(key, defValue);
    }
}
