/*
 * Shows short toasts with the application context. Each message is posted to the main thread's
 * looper, so code on a background thread can call show.
 */
package com.zalsaro.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.zalsaro.HSApplication;

/** A short toast; may be called from any thread. */
public class CustomToast {
    public static void show(String message) {
        show(HSApplication.getAppContext(), message);
    }

    public static void show(int resId) {
        show(HSApplication.getAppContext().getString(resId));
    }

    public static void show(final Context context, final String message) {
        // A null or empty message shows nothing.
        if (TextUtils.isEmpty(message)) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The toast gets the application context even when an activity is passed in.
                Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
