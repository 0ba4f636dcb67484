package com.zalsaro.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.zalsaro.HSApplication;

public class Utils {

    /**
     * Opens what the server names: action is the simple name of one of the app's activities, which gets
     * actionUrl as its "url" extra; any other action opens an http(s) actionUrl in the browser.
     */
    public static void openAction(Context context, String action, String actionUrl) {
        Intent intent = new Intent();
        String activity = findActivity(context, action);
        if (activity != null) {
            intent.setClassName(context, activity);
            intent.putExtra("url", actionUrl);
        } else if (actionUrl != null && (actionUrl.startsWith("http://") || actionUrl.startsWith("https://"))) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(actionUrl));
        } else {
            return;
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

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
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** text cut to at most maxLength characters, with suffix added when it was cut. */
    public static String ellipsize(String text, int maxLength, String suffix) {
        if (text == null || text.length() <= maxLength) {
            return text;
        }
        return text.substring(0, maxLength) + suffix;
    }
}
