/*
 * Keeps JSON answers in a private SharedPreferences file, one entry per request address, each
 * stored as the save time in milliseconds, a newline, then the JSON text. get reads the entry back
 * and returns it only while it is younger than the UrlHelper's cache seconds. Expired entries stay
 * stored until put or remove replaces them.
 */
package com.zalsaro.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalsaro.HSApplication;
import com.zalsaro.network.JsonObject;
import com.zalsaro.network.UrlHelper;

/** Answers kept on the device per request address (data_ver aside), each for its UrlHelper's cache seconds. */
public class LocalJsonCache {
    private static SharedPreferences prefs() {
        return HSApplication.getAppContext().getSharedPreferences("json_cache", Context.MODE_PRIVATE);
    }

    public static void put(UrlHelper urlHelper, JsonObject json) {
        // apply() updates the in-memory preferences at once and writes to disk later, so a get
        // right after a put already sees the new entry.
        prefs().edit().putString(key(urlHelper), System.currentTimeMillis() + "\n" + json).apply();
    }

    /** The kept answer while it is fresh, else null. */
    public static JsonObject get(UrlHelper urlHelper) {
        String value = prefs().getString(key(urlHelper), null);
        if (value == null) {
            return null;
        }
        // The first newline always ends the timestamp, because the digits of a millisecond count
        // contain none.
        int split = value.indexOf('\n');
        long age = System.currentTimeMillis() - Long.parseLong(value.substring(0, split));
        try {
            // Example: with 60 cache seconds, an entry saved 30 s ago has age 30000 < 60000 and is
            // returned. A cache time of 0 means nothing counts as fresh. Unparsable JSON gives
            // null, as a missing entry does.
            return age < urlHelper.getCacheSeconds() * 1000L ? new JsonObject(value.substring(split + 1)) : null;
        } catch (Exception e) {
            return null;
        }
    }

    public static void remove(UrlHelper urlHelper) {
        prefs().edit().remove(key(urlHelper)).apply();
    }

    /** The request address without data_ver, so that a reload's answer replaces the copy of the first load. */
    private static String key(UrlHelper urlHelper) {
        return urlHelper.getUrl().replaceAll("[?&]data_ver=[^&]*$|data_ver=[^&]*&", "");
    }
}
