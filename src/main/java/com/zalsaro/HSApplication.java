/*
 * Keeps the application instance so static helpers can reach the context, the storage folder and
 * the stored sign-in, and runs at most one file download at a time on a worker thread. The
 * Download thread reports through sticky EventBus events, which a screen can still read after they
 * were posted. stopDownload() sets the thread's volatile stopped flag and clears those events
 * while holding the class lock. post() checks the flag under that same lock, so no sticky event
 * can land after the clear, and the thread posts a plain OnCancelEvent instead. Every static
 * helper reads instance, so onCreate() must have run first.
 */
package com.zalsaro;

import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;

import com.zalsaro.entity.UserInfo;
import com.zalsaro.event.OnCancelEvent;
import com.zalsaro.event.OnDownloadErrorEvent;
import com.zalsaro.event.OnFinishEvent;
import com.zalsaro.event.OnProgressEvent;
import com.zalsaro.event.OnStartEvent;
import com.zalsaro.util.PrefHelper;

import org.greenrobot.eventbus.EventBus;
import org.litepal.LitePal;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HSApplication extends Application {
    private static HSApplication instance;
    private static Download download;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else, because getStoragePath() and the download thread dereference
        // it and would throw while it is still null.
        instance = this;
        LitePal.initialize(this);
    }

    public static Context getAppContext() {
        return instance;
    }

    /** The app's own storage folder, ending with a separator. */
    public static String getStoragePath() {
        File dir = instance.getExternalFilesDir(null);
        // getExternalFilesDir gives null when shared storage is not available, so the internal
        // files folder is used instead.
        if (dir == null) {
            dir = instance.getFilesDir();
        }
        return dir.getAbsolutePath() + File.separator;
    }

    /** The signed-in user, stored by the sign-in screen; an empty user when signed out. */
    public static UserInfo getCurrentUser() {
        return new UserInfo(PrefHelper.getString("user_id"), PrefHelper.getString("token"));
    }

    public static boolean isLogin() {
        // Only the token decides whether the user is signed in; the user id is not checked.
        return !TextUtils.isEmpty(getCurrentUser().getToken());
    }

    /**
     * Downloads url into the storage path on a worker thread, posting the sticky events OnStartEvent,
     * OnProgressEvent, then OnFinishEvent or OnDownloadErrorEvent. Does nothing while a download runs.
     */
    public static synchronized void startDownload(String url) {
        // A download counts as running only while its thread is alive and not stopped. A stopped
        // thread that is still finishing a read is replaced at once, and because its flag stays
        // set, the old thread can only post OnCancelEvent.
        if (download != null && download.isAlive() && !download.stopped) {
            return;
        }
        download = new Download(url);
        download.start();
    }

    /** Ends the running download (which then posts OnCancelEvent) and clears the sticky download events. */
    public static synchronized void stopDownload() {
        if (download != null) {
            // The thread is only flagged, not interrupted. It notices the flag at its next post(),
            // which comes after the current read returns or hits the 15-second read timeout.
            download.stopped = true;
        }
        // OnCancelEvent is cleared as well. This runs inside the class lock, so post() cannot add
        // a sticky event between the flag and the clear.
        for (Class<?> type : new Class<?>[]{OnStartEvent.class, OnProgressEvent.class, OnFinishEvent.class,
                OnDownloadErrorEvent.class, OnCancelEvent.class}) {
            EventBus.getDefault().removeStickyEvent(type);
        }
    }

    private static class Download extends Thread {
        private final String url;
        /**
         * Volatile so that the loop in run() sees a stop set from another thread even outside the
         * lock.
         */
        volatile boolean stopped;

        Download(String url) {
            this.url = url;
        }

        @Override
        public void run() {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                // Any answer other than 200 is turned into an IOException, so it ends in the same
                // OnDownloadErrorEvent path as a network failure.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode());
                }
                // The length is -1 when the server does not send it; the percentage then stays 0
                // for the whole download.
                long total = connection.getContentLength();
                String name = Uri.parse(url).getLastPathSegment();
                // The file is named after the URL's last path segment, so ".../app.apk" is saved
                // as the storage path plus "app.apk", with "download" as the fallback name. An
                // existing file of that name is overwritten.
                File file = new File(getStoragePath() + (TextUtils.isEmpty(name) ? "download" : name));
                // A stop that comes before the start event returns before any file is opened; the
                // finally block still disconnects.
                if (!post(new OnStartEvent(0, total))) {
                    return;
                }
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    long current = 0;
                    // progress starts at -1, so the first chunk always differs from it and always
                    // posts.
                    long posted = 0;
                    int progress = -1;
                    // read() returns -1 at the end of the stream, which ends the loop.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                        current += n;
                        long now = SystemClock.uptimeMillis();
                        // For example, total 2,000,000 and current 500,000 give 25. The product
                        // current * 100 is computed in long, so large files do not overflow.
                        int percent = total > 0 ? (int) (current * 100 / total) : 0;
                        // Progress is posted when the percentage changes or at least 100 ms have
                        // passed. A set stop flag forces a post, so post() sees the stop and the
                        // loop ends with OnCancelEvent.
                        if (stopped || percent != progress || now - posted >= 100) {
                            posted = now;
                            progress = percent;
                            if (!post(new OnProgressEvent(percent, current, total))) {
                                return;
                            }
                        }
                    }
                }
                // Runs after both streams are closed. A stop that arrives after the last chunk
                // still turns this into OnCancelEvent.
                post(new OnFinishEvent(file.getAbsolutePath()));
            } catch (IOException e) {
                // Connection, timeout and disk-write failures all end here. The part already
                // written stays in the file.
                post(new OnDownloadErrorEvent());
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        /** Posts the sticky event; once the download is stopped, posts OnCancelEvent instead and gives false. */
        private boolean post(Object event) {
            // Uses the same lock as the synchronized static methods, so this check and
            // stopDownload() cannot interleave.
            synchronized (HSApplication.class) {
                if (!stopped) {
                    EventBus.getDefault().postSticky(event);
                    return true;
                }
            }
            // Posted outside the lock and not sticky, so stopDownload()'s clearing does not remove
            // it and later subscribers do not receive it.
            EventBus.getDefault().post(new OnCancelEvent());
            return false;
        }
    }
}
