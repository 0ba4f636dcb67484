/*
 * Wraps an org.json JSONObject and turns its values into the types screens use: text, numbers,
 * booleans, styled text, formatted times, colours and nested objects or lists. Reading never
 * throws; put turns org.json's checked exception into an unchecked one. toString gives the compact
 * JSON text, which is what LocalJsonCache stores.
 */
package com.zalsaro.network;

import android.graphics.Color;
import android.text.Html;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** A JSON object whose getters give "", 0, false or null for missing keys instead of throwing. */
public class JsonObject {
    private final JSONObject json;

    public JsonObject(JSONObject json) {
        this.json = json;
    }

    public JsonObject(String text) throws JSONException {
        this(new JSONObject(text));
    }

    public String getString(String key) {
        // isNull is true both for a missing key and for a JSON null, so both give "". Other values
        // come back as text; for example the number 5 gives "5".
        return json.isNull(key) ? "" : json.optString(key);
    }

    /**
     * Numbers count as true when non-zero, so 2 gives true and 0 gives false. The string "1" gives
     * true. Anything else goes to optBoolean, which accepts true or the string "true". A missing
     * key gives false.
     */
    public boolean getBoolean(String key) {
        Object value = json.opt(key);
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return "1".equals(value) || json.optBoolean(key);
    }

    public int getInt(String key) {
        // A missing or non-numeric value gives 0. A numeric string such as "3" gives 3, and 2.9 is
        // cut to 2.
        return json.optInt(key);
    }

    public float getFloat(String key) {
        return (float) json.optDouble(key, 0);
    }

    /** The value as styled text: simple HTML tags in it are shown. */
    public CharSequence getText(String key) {
        return Html.fromHtml(getString(key));
    }

    /** A time given in seconds since 1970 as "yyyy-MM-dd HH:mm"; any other value as it is. */
    public String getDateText(String key) {
        String value = getString(key);
        // Text that is empty or has any non-digit, such as a sign or a dot, comes back unchanged.
        if (!TextUtils.isDigitsOnly(value) || TextUtils.isEmpty(value)) {
            return value;
        }
        // Seconds are turned into milliseconds first; for example "86400" becomes 86400000 ms. The
        // time is formatted in the device's time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(Long.parseLong(value) * 1000));
    }

    /** The value cut to at most maxLength characters, ending with "..." when cut. */
    public String getLimitedString(String key, int maxLength) {
        String value = getString(key);
        // Example: with maxLength 5, "abcdefg" gives "abcde..." and "abc" is unchanged. A cut
        // result is therefore 3 characters longer than maxLength.
        return value.length() > maxLength ? value.substring(0, maxLength) + "..." : value;
    }

    /** A colour such as "#ff6600"; 0 when absent or not a colour. */
    public int getColor(String key) {
        try {
            // parseColor throws IllegalArgumentException for unknown or empty text; that is caught
            // here, and the 0 returned is a fully transparent colour.
            return Color.parseColor(getString(key));
        } catch (RuntimeException e) {
            return 0;
        }
    }

    public JsonObject getJsonObject(String key) {
        JSONObject value = json.optJSONObject(key);
        // Null both when the key is missing and when its value is not an object.
        return value == null ? null : new JsonObject(value);
    }

    /** The objects of the array under key; null when there is none. */
    public List<JsonObject> getJsonList(String key) {
        JSONArray array = json.optJSONArray(key);
        if (array == null) {
            return null;
        }
        List<JsonObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            // Elements that are not objects, such as numbers, strings and nulls, are skipped, so
            // the list can be shorter than the array. An empty array gives an empty list rather
            // than null.
            JSONObject item = array.optJSONObject(i);
            if (item != null) {
                list.add(new JsonObject(item));
            }
        }
        return list;
    }

    /** The page's rows, the array under "list". */
    public List<JsonObject> getList() {
        return getJsonList("list");
    }

    public void putBoolean(String key, boolean value) {
        put(key, value);
    }

    public void putInt(String key, int value) {
        put(key, value);
    }

    /**
     * The JSONException from put is rethrown unchecked so callers need no try block.
     */
    private void put(String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
