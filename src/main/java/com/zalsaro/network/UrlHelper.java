/*
 * Splits a URL given at construction into a path and an ordered parameter map; parameters can then
 * be added or replaced and the path swapped. getBaseUrl resolves a relative path against the
 * server setting, getQuery form-encodes the parameters, and getUrl joins the two. HttpHelper posts
 * getBaseUrl with getQuery as the body, and LocalJsonCache keys on getUrl.
 */
package com.zalsaro.network;

import android.net.Uri;

import com.zalsaro.HSApplication;
import com.zalsaro.R;
import com.zalsaro.util.PrefHelper;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A request: an API path (resolved against the server setting) or a full URL, its parameters, and how many
 * seconds its answer may be kept.
 */
public class UrlHelper {
    private String path;
    /**
     * Insertion order is kept, so the same parameters always encode to the same query and cache
     * key. Replacing a key keeps its first position.
     */
    private final Map<String, String> params = new LinkedHashMap<>();
    /**
     * 0 from the one-argument constructor, which LocalJsonCache never treats as fresh.
     */
    private final int cacheSeconds;

    public UrlHelper(String url) {
        this(url, 0);
    }

    public UrlHelper(String url, int cacheSeconds) {
        this.cacheSeconds = cacheSeconds;
        // A null URL becomes an empty path with no parameters.
        String value = url == null ? "" : url;
        int query = value.indexOf('?');
        // The path ends at the first '?'.
        path = query < 0 ? value : value.substring(0, query);
        if (query >= 0) {
            // Parsed as a URI query so that values come back decoded. Example:
            // "user/info?id=7&x=a%20b" gives the path "user/info" with id=7 and x="a b". For a
            // repeated key only its first value is kept.
            Uri uri = Uri.parse("http://q/?" + value.substring(query + 1));
            for (String key : uri.getQueryParameterNames()) {
                params.put(key, uri.getQueryParameter(key));
            }
        }
    }

    /** The server setting: the preference "server_url" when set, else the string resource. */
    public static String getServerUrl() {
        String url = PrefHelper.getString("server_url");
        // An empty preference falls back to the bundled server_url resource.
        return url.isEmpty() ? HSApplication.getAppContext().getString(R.string.server_url) : url;
    }

    /** Sets a parameter; a key that is already there takes the new value. */
    public void addParam(String key, String value) {
        // A null value is stored as "" so that getQuery never meets null.
        params.put(key, value == null ? "" : value);
    }

    public void addIntParam(String key, int value) {
        addParam(key, String.valueOf(value));
    }

    public void addBoolParam(String key, boolean value) {
        addParam(key, value ? "1" : "0");
    }

    public void put(String key, String value) {
        addParam(key, value);
    }

    public void put(String key, int value) {
        addIntParam(key, value);
    }

    /** Replaces the path; a full URL keeps its scheme and host. The parameters stay. */
    public void setPath(String newPath) {
        if (isFullUrl(path)) {
            Uri uri = Uri.parse(path);
            path = uri.getScheme() + "://" + uri.getEncodedAuthority() + "/" + newPath;
        } else {
            path = newPath;
        }
    }

    public Map<String, String> getParams() {
        // This is the live map itself, so changes made through it alter the request.
        return params;
    }

    public int getCacheSeconds() {
        return cacheSeconds;
    }

    /** The address without parameters. */
    public String getBaseUrl() {
        if (isFullUrl(path)) {
            return path;
        }
        String server = getServerUrl();
        return server.endsWith("/") || path.startsWith("/") ? server + path : server + "/" + path;
    }

    /** The parameters, form-encoded. */
    public String getQuery() {
        Uri.Builder builder = new Uri.Builder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            builder.appendQueryParameter(param.getKey(), param.getValue());
        }
        String query = builder.build().getEncodedQuery();
        // The builder yields null when there are no parameters, and that becomes "".
        return query == null ? "" : query;
    }

    /** The whole address with its parameters. */
    public String getUrl() {
        String query = getQuery();
        return query.isEmpty() ? getBaseUrl() : getBaseUrl() + "?" + query;
    }

    private static boolean isFullUrl(String url) {
        // Only these lower-case prefixes count as a full URL; anything else is resolved against
        // the server setting.
        return url.startsWith("http://") || url.startsWith("https://");
    }
}
