/*
 * Static helpers used across the app: opening a screen or web page named by the server, colour and
 * dp conversion, text and list helpers, image address checks, the system share sheet, network
 * type, zip extraction and file size text. openAction and openActionWithData both go through
 * openActionWithBundle. That method uses findActivity to turn a simple name into an activity
 * declared by this package.
 */
package com.zalsaro.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;

import com.zalsaro.HSApplication;
import com.zalsaro.R;
import com.zalsaro.network.JsonObject;
import com.zalsaro.network.UrlHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Utils {

    /**
     * Opens what the server names: action is the simple name of one of the app's activities, which gets
     * actionUrl as its "url" extra; any other action opens an http(s) actionUrl in the browser.
     */
    public static void openAction(Context context, String action, String actionUrl) {
        openActionWithBundle(context, action, actionUrl, null, null);
    }

    /**
     * Scans the activities declared in the app's manifest and returns the first full class name
     * ending in "." plus simpleName. Gives null when the name is empty, nothing matches or the
     * package info can't be read. Because the dot is part of the suffix, "Foo" matches "x.y.Foo"
     * but not "x.y.BarFoo".
     */
    private static String findActivity(Context context, String simpleName) {
        if (TextUtils.isEmpty(simpleName)) {
            return null;
        }
        try {
            ActivityInfo[] activities = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
            for (ActivityInfo info : activities) {
                if (info.name.endsWith("." + simpleName)) {
                    return info.name;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        return null;
    }

    public static int getColor(int colorRes) {
        return ContextCompat.getColor(HSApplication.getAppContext(), colorRes);
    }

    public static int dp2px(Context context, int dp) {
        // Adding 0.5 before the cast rounds to the nearest pixel instead of cutting off the
        // fraction: 10 dp at density 2.75 is 27.5, which gives 28.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** text cut to at most maxLength characters, with suffix added when it was cut. */
    public static String ellipsize(String text, int maxLength, String suffix) {
        // A null text comes back as null. The suffix is added after maxLength characters, so a cut
        // result is longer than maxLength: ("abcdef", 4, "...") gives "abcd...".
        if (text == null || text.length() <= maxLength) {
            return text;
        }
        return text.substring(0, maxLength) + suffix;
    }

    /** Like openAction; an app screen also gets args as extras and data (as JSON text) as its "data" extra. */
    public static void openActionWithBundle(Context context, String action, String actionUrl, Bundle args, JsonObject data) {
        Intent intent = new Intent();
        // A matching app screen wins over a web address; actionUrl is then only passed on as the
        // "url" extra.
        String activity = findActivity(context, action);
        if (activity != null) {
            intent.setClassName(context, activity).putExtra("url", actionUrl);
            if (args != null) {
                // args are added after the url extra, so a "url" key in args replaces it.
                intent.putExtras(args);
            }
            if (data != null) {
                intent.putExtra("data", data.toString());
            }
        } else if (actionUrl != null && (actionUrl.startsWith("http://") || actionUrl.startsWith("https://"))) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(actionUrl));
        } else {
            return;
        }
        // Android needs FLAG_ACTIVITY_NEW_TASK to start an activity from a context that isn't an
        // activity, such as the application context.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void openActionWithData(Context context, String action, String actionUrl, JsonObject data) {
        openActionWithBundle(context, action, actionUrl, null, data);
    }

    /** The non-empty parts of a comma-separated list. */
    public static ArrayList<String> splitToList(String text) {
        ArrayList<String> list = new ArrayList<>();
        // A null text counts as empty. Parts are trimmed and blank ones are dropped, so " a, ,b,"
        // gives [a, b].
        for (String part : (text == null ? "" : text).split(",")) {
            if (!part.trim().isEmpty()) {
                list.add(part.trim());
            }
        }
        return list;
    }

    /** Whether the address names a picture (jpg, jpeg, png, gif, webp or bmp), query aside. */
    public static boolean isImageUrl(String url) {
        // Only the lower-cased part before the first "?" is checked, so "X.PNG?w=100" counts as an
        // image.
        String path = url == null ? "" : url.split("\\?")[0].toLowerCase(Locale.US);
        // matches needs the whole path to match, so the extension must come at its very end.
        return path.matches(".*\\.(jpg|jpeg|png|gif|webp|bmp)");
    }

    /** A full image address as it is; an image name as the server's files/ address of that name. */
    public static String getImageUrl(String name) {
        // Null, empty and full http(s) addresses are returned as they are.
        if (TextUtils.isEmpty(name) || name.startsWith("http://") || name.startsWith("https://")) {
            return name;
        }
        // Any other name becomes the address UrlHelper builds for "files/" plus the name.
        return new UrlHelper("files/" + name).getUrl();
    }

    /**
     * Opens the system share sheet with the share info's title and content. anchor, type and id tell where the
     * share was asked for; the system sheet needs none of them.
     */
    public static void showShare(Context context, View anchor, JsonObject info, Activity activity, String type, String id) {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, info.getString("title"));
        // The body repeats the title, then a line break, then the content.
        send.putExtra(Intent.EXTRA_TEXT, info.getString("title") + "\n" + info.getString("content"));
        // The chooser is started from activity; context only supplies the chooser's title text.
        activity.startActivity(Intent.createChooser(send, context.getString(R.string.topic_share_title)));
    }

    /** The active network: 0 Wi-Fi, 1 another (mobile) network, -1 none. */
    public static int getNetworkType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and no active network both count as no network.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return -1;
        }
        // Every connected type other than Wi-Fi, for example Ethernet, also gives 1.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? 0 : 1;
    }

    /** Extracts the zip file into destDir; gives destDir, or "" when it is no zip file or can't be extracted. */
    public static String unzipFile(String zipPath, String destDir) {
        // count is the number of entries read, so an archive that opens but holds no entries still
        // gives "".
        int count = 0;
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zipPath))) {
            byte[] buffer = new byte[8192];
            // getNextEntry moves the stream to the start of that entry's data, so in.read below
            // reads only this entry and stops at its end.
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; count++) {
                // Entry names keep their folder parts, so files land in matching subfolders of
                // destDir.
                File file = new File(destDir, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Parent folders are made first because an archive need not list folder entries
                // before the files inside them.
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                }
            }
        } catch (IOException e) {
            // Any read or write failure, including a missing zip file, gives ""; files already
            // written stay in destDir.
            return "";
        }
        return count > 0 ? destDir : "";
    }

    /** A size in bytes as "512 B", "1.5 KB", "2.25 MB", ... */
    public static String formatFileSize(long size) {
        String[] units = {"B", "KB", "MB", "GB"};
        double value = size;
        int unit = 0;
        // Divides by 1024 until the value is under 1024 or the unit is GB, so sizes past 1024 GB
        // stay in GB. Example: 1572864 becomes 1536 and then 1.5, in MB.
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        // The pattern keeps at most two decimals and drops trailing zeros: 1.5 shows as "1.5 MB",
        // a value of 2.256 as "2.26", and 512 as "512 B".
        return new DecimalFormat("0.##").format(value) + " " + units[unit];
    }
}
