/*
 * Turns an image name or URL into a full address with Utils.getImageUrl and UrlHelper. It tags the
 * ImageView with that address and downloads the bitmap on a two-thread pool. The result is posted
 * back to the main thread and shown only if the view's tag still equals the address, so a view
 * reused for another image meanwhile keeps the newer one.
 */
package com.zalsaro.common.wrapper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;

import com.zalsaro.network.UrlHelper;
import com.zalsaro.util.Utils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Loads an image from a URL (or the name of one of the server's files) into an ImageView on a worker thread. */
public class AppImageLoader {
    /**
     * Two worker threads at most; further loads queue until one is free.
     */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2);

    /** Shows placeholderRes, then the image once it has loaded. */
    public static void loadWithDefault(Context context, ImageView view, String url, int placeholderRes) {
        // The placeholder is set before the load starts, so it remains if the download fails or
        // the URL is empty.
        view.setImageResource(placeholderRes);
        load(context, view, url);
    }

    public static void load(Context context, final ImageView view, String url) {
        // An empty or null URL leaves the view and its tag untouched.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        final String address = new UrlHelper(Utils.getImageUrl(url)).getUrl();
        // The tag records which address this view is waiting for; the check on the main thread
        // compares against it.
        view.setTag(address);
        final Handler main = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = fetch(address);
                // A failed download shows nothing, so whatever the view already held stays.
                if (bitmap == null) {
                    return;
                }
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        // A later load on the same view replaces the tag, so an older download
                        // that finishes late is dropped here.
                        if (address.equals(view.getTag())) {
                            view.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    /**
     * Any failure, whether connecting, reading, or data BitmapFactory cannot decode, gives null.
     * The connection is closed in every case.
     */
    private static Bitmap fetch(String address) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setConnectTimeout(10000);
            try (InputStream in = connection.getInputStream()) {
                return BitmapFactory.decodeStream(in);
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            return null;
        }
    }
}
