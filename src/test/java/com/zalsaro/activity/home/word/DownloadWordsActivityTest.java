/*
 * Tests the screen that downloads a zipped word database and imports it. Each test serves files
 * from a temp folder through the test backend or its own HttpServer, starts the activity with the
 * "down_url" extra (optionally on Wi-Fi) and drives it by clicks while idling the main looper. The
 * zip built by dictZip holds an h_dict.db with three words, and assertWordsImported checks how
 * those rows land in the app's LitePal database. setUp and tearDown give each test a fresh
 * EventBus, server and activity, and RxJava hooks are reset after the test that replaces the IO
 * scheduler.
 */
package com.zalsaro.activity.home.word;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.zalsaro.R;
import com.zalsaro.TestSupport;
import com.zalsaro.event.OnCancelEvent;
import com.zalsaro.util.Utils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import rx.plugins.RxJavaHooks;
import rx.schedulers.TestScheduler;

import stubs.server.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadWordsActivityTest {
    /**
     * Folder the server publishes under "/files/", which served() builds URLs for.
     */
    private File files;
    private ApiServer server;
    private ActivityController<DownloadWordsActivity> controller;
    private DownloadWordsActivity activity;

    /** Counts the OnCancelEvents that a stopped download posts. */
    public static class CancelWatcher {
        /**
         * A count of one: await returns as soon as the first OnCancelEvent arrives.
         */
        final CountDownLatch cancelled = new CountDownLatch(1);

        @Subscribe
        public void onCancel(OnCancelEvent event) {
            cancelled.countDown();
        }
    }

    @Before
    public void setUp() throws Exception {
        // EventBus's main-thread poster outlives Robolectric's main looper between tests: start with a new bus
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        // Clearing the static field makes the next EventBus.getDefault() build a new bus.
        bus.set(null, null);
        files = Files.createTempDirectory("files").toFile();
        server = ApiServer.start(0, files);
    }

    @After
    public void tearDown() {
        // Every test calls start, so controller is set by the time this runs.
        controller.pause().stop().destroy();
        server.stop();
    }

    /**
     * Without the Wi-Fi override the activity first asks for confirmation in a non-Wi-Fi dialog,
     * as the first two tests rely on.
     */
    private void start(String url, boolean wifi) {
        if (wifi) {
            ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DownloadWordsActivity.class)
                .putExtra("down_url", url);
        controller = Robolectric.buildActivity(DownloadWordsActivity.class, intent).setup();
        activity = controller.get();
    }

    private String served(String name) {
        return "http://127.0.0.1:" + server.port() + "/files/" + name;
    }

    private TextView text(int id) {
        return (TextView) activity.findViewById(id);
    }

    /** A zip holding h_dict.db, whose h_dict_word table has three words. */
    private static byte[] dictZip() throws Exception {
        // A real SQLite file with the table's source columns; every row has killed 1 and remember
        // "tip", so the import's own choices can be told apart.
        File db = new File(Files.createTempDirectory("dict").toFile(), "h_dict.db");
        SQLiteDatabase source = SQLiteDatabase.openOrCreateDatabase(db, null);
        source.execSQL("create table h_dict_word (name text, symbol text, mean text, source text, story text,"
                + " dictionary text, remember text, killed integer)");
        for (String word : new String[]{"apple", "book", "cat"}) {
            source.execSQL("insert into h_dict_word values (?, ?, ?, 'src', 'story', 'dict', 'tip', 1)",
                    new Object[]{word, "/" + word + "/", word + " mean"});
        }
        source.close();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // The single entry is named h_dict.db, the file name the import looks for.
            zip.putNextEntry(new ZipEntry("h_dict.db"));
            zip.write(Files.readAllBytes(db.toPath()));
        }
        return bytes.toByteArray();
    }

    private static void assertWordsImported() {
        try (Cursor rows = LitePal.getDatabase().rawQuery(
                "select name, mean, remember, killed, marked, schedual from h_dict_word order by id", null)) {
            // Only the first row is checked in detail; killed reads 0 although the source has 1,
            // and marked and schedual are 0 and "", so the import sets these columns and does not
            // copy them.
            assertEquals(3, rows.getCount());
            rows.moveToFirst();
            assertEquals("apple", rows.getString(0));
            assertEquals("apple mean", rows.getString(1));
            assertEquals("tip", rows.getString(2));
            assertEquals(0, rows.getInt(3));
            assertEquals(0, rows.getInt(4));
            assertEquals("", rows.getString(5));
        }
    }

    @Test
    public void confirmedDownloadIsUnzippedAndImported() throws Exception {
        Files.write(new File(files, "dict.zip").toPath(), dictZip());
        start(served("dict.zip"), false);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Off Wi-Fi the dialog appears before any download; positive confirms it.
        assertTrue(((TextView) dialog.findViewById(R.id.tv_dialog_message)).getText().toString().startsWith("当前处于非wifi环境下"));
        dialog.findViewById(R.id.tv_dialog_positive).performClick();
        TestSupport.idleUntil(() -> activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The toast shown when the download begins.
        assertTrue(ShadowToast.showedToast("正在下载词库..."));
        assertWordsImported();

        // the finished download's events are cleared: a new screen does not import it again
        controller.pause().stop().destroy();
        start(served("dict.zip"), false);
        // An empty progress text shows that the second screen started no import of the earlier
        // download.
        assertEquals("", text(R.id.tv_progress).getText().toString());
    }

    @Test
    public void cancelOnTheNetworkDialogCloses() {
        start(served("dict.zip"), false);
        // The negative button closes the screen without starting a download.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_negative).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pauseStopsAndStartDownloadsAgain() throws Exception {
        // The slow server sends half the zip on each request; the first request then waits up to
        // 10 seconds for release before the rest, later ones go on at once.
        final byte[] zip = dictZip();
        final CountDownLatch release = new CountDownLatch(1);
        final AtomicInteger requests = new AtomicInteger();
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slow.createContext("/dict.zip", exchange -> {
            // requests counts connections, so the final check of 2 proves that start after a pause
            // made a new request.
            boolean first = requests.incrementAndGet() == 1;
            exchange.sendResponseHeaders(200, zip.length);
            OutputStream out = exchange.getResponseBody();
            out.write(zip, 0, zip.length / 2);
            out.flush();
            try {
                release.await(first ? 10 : 0, TimeUnit.SECONDS);
                out.write(zip, zip.length / 2, zip.length - zip.length / 2);
                out.close();
            } catch (Exception e) {
                exchange.close();
            }
        });
        slow.start();
        try {
            start("http://127.0.0.1:" + slow.getAddress().getPort() + "/dict.zip", true);
            final ProgressBar bar = (ProgressBar) activity.findViewById(R.id.progressBar);
            // Half the bytes have come in, so progress is above 0 but below 100.
            TestSupport.idleUntil(() -> bar.getProgress() > 0);
            assertTrue(bar.getProgress() < 100);
            // The progress text ends in "/" and the full size, e.g. "…/" +
            // Utils.formatFileSize(zip.length).
            assertTrue(text(R.id.tv_progress).getText().toString().endsWith("/" + Utils.formatFileSize(zip.length)));

            CancelWatcher watcher = new CancelWatcher();
            EventBus.getDefault().register(watcher);
            // Pausing turns the button's label to "开始" (start).
            text(R.id.tv_cancel).performClick();
            assertEquals("开始", text(R.id.tv_cancel).getText().toString());
            // Releasing lets the first handler send or fail its second half; the watcher then
            // waits up to 10 seconds for the stopped download's OnCancelEvent.
            release.countDown();
            assertTrue(watcher.cancelled.await(10, TimeUnit.SECONDS));
            // Runs main-thread work posted with the cancel before the download is started again.
            shadowOf(Looper.getMainLooper()).idle();
            text(R.id.tv_cancel).performClick();
            // Starting again turns the label back to "暂停" (pause), and the second request gets the
            // whole zip at once.
            assertEquals("暂停", text(R.id.tv_cancel).getText().toString());
            TestSupport.idleUntil(() -> activity.isFinishing());
        } finally {
            slow.stop(0);
        }
        assertEquals(2, requests.get());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertWordsImported();
    }

    @Test
    public void backIsRefusedWhileImportingAndAFailedUnzipCloses() throws Exception {
        // the unzip waits on a test scheduler until back has been pressed
        TestScheduler io = new TestScheduler();
        // Every Schedulers.io() now returns the test scheduler, so work put on it runs only at
        // triggerActions; the download itself still progresses, since the unzip message is
        // reached.
        RxJavaHooks.setOnIOScheduler(scheduler -> io);
        try {
            // A file that is not a zip makes the unzip fail.
            Files.write(new File(files, "broken.zip").toPath(), "not a zip".getBytes("UTF-8"));
            start(served("broken.zip"), true);
            TestSupport.idleUntil(() -> "正在解压文件，请稍候...".equals(text(R.id.tv_progress).getText().toString()));
            // Back during the unzip leaves the screen open and shows the "正在导入数据，请耐心等待" toast.
            activity.onBackPressed();
            assertFalse(activity.isFinishing());
            TestSupport.idleUntil(() -> "正在导入数据，请耐心等待".equals(ShadowToast.getTextOfLatestToast()));
            // Runs the queued unzip, which fails, and the screen closes with "解压失败".
            io.triggerActions();
            TestSupport.idleUntil(() -> activity.isFinishing() && ShadowToast.showedToast("解压失败"));
            // The last dialog the screen showed has been dismissed on that failure.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            // Restores the real IO scheduler for later tests.
            RxJavaHooks.reset();
        }
    }

    @Test
    public void failedDownloadIsReported() throws Exception {
        // On Wi-Fi no confirmation dialog appears; the missing file makes the download fail, and
        // the progress text reports it.
        start(served("missing.zip"), true);
        assertEquals(null, ShadowDialog.getLatestDialog());
        TestSupport.idleUntil(() -> "下载失败，请检查网络或存储空间".equals(text(R.id.tv_progress).getText().toString()));
    }
}
