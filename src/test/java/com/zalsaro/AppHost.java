/*
 * Runs one app screen under Robolectric, driven by system properties. It reports a connected Wi-Fi
 * network, syncs the device clock, seeds the "zalsaro" preferences, resolves the screen's simple
 * name to an activity of the manifest and starts it with string extras. It then keeps idling the
 * main looper until the activity finishes or the wait runs out, so that backend replies posted
 * back to the main thread get handled. Last it prints every visible text or hint depth-first, the
 * latest toast and any result code, and renders the window into a PNG.
 */
package com.zalsaro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Android's stand-in host. Run as
 *   mvn test -Dtest=AppHost -Dscreen=AdmissionTicketInfoActivity [-Dextras="key=value;key=value"]
 *       [-Dprefs="key=value;key=value"]
 * It sets the device clock to the machine's, puts the prefs into the app's preferences ("true"/"false" as
 * booleans, e.g. user_id=1;token=token-1 signs in seeded user 1), starts the named activity of the manifest with those string extras, lets the backend's answers arrive,
 * prints the texts that the screen shows and writes target/screens/NAME.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class AppHost {

    @Test
    public void start() throws Exception {
        // With no screen property the name is empty, and activityClass then throws, since no
        // manifest name ends in a bare dot.
        String screen = System.getProperty("screen", "");
        // the host machine is on no metered mobile network: the device stand-in reports Wi-Fi
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Robolectric's clock does not follow the host otherwise; this makes dates the screen
        // derives from "now" match the day of the run.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        SharedPreferences.Editor prefs = RuntimeEnvironment.getApplication().getSharedPreferences("zalsaro", 0).edit();
        for (Map.Entry<String, String> pref : pairs("prefs").entrySet()) {
            // Only the exact lowercase words become booleans: "True" or "1" stay strings.
            if (pref.getValue().equals("true") || pref.getValue().equals("false")) {
                prefs.putBoolean(pref.getKey(), Boolean.parseBoolean(pref.getValue()));
            } else {
                prefs.putString(pref.getKey(), pref.getValue());
            }
        }
        // commit writes synchronously, so the values are in place before the activity's onCreate
        // reads them.
        prefs.commit();
        Intent intent = new Intent();
        intent.setClassName(RuntimeEnvironment.getApplication(), activityClass(screen));
        for (Map.Entry<String, String> extra : pairs("extras").entrySet()) {
            intent.putExtra(extra.getKey(), extra.getValue());
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup drives the activity through create, start, resume and making it visible before the
        // wait loop begins.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();

        // The wait property is in seconds, 8 by default; e.g. -Dwait=3 gives up 3000 ms after this
        // line.
        long end = System.currentTimeMillis() + Long.getLong("wait", 8) * 1000;
        // Each round runs what background threads have posted to the main looper, then sleeps 50
        // ms to let them work; a finishing activity ends the wait early.
        while (System.currentTimeMillis() < end && !activity.isFinishing()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // One more idle runs anything posted during the last sleep.
        shadowOf(Looper.getMainLooper()).idle();

        View root = activity.getWindow().getDecorView();
        System.out.println("=== " + screen + " shows:");
        printTexts(root);
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        if (activity.isFinishing()) {
            System.out.println("finished with result " + shadowOf(activity).getResultCode());
        }
        File png = new File("target/screens/" + screen + ".png");
        png.getParentFile().mkdirs();
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        // The window is measured to the display; with w360dp-h640dp at xxhdpi (factor 3) that is
        // 1080 by 1920 pixels.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Drawing into a real bitmap depends on the NATIVE graphics mode set on the class.
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    /** The key=value pairs of a system property, separated by ";". */
    private static Map<String, String> pairs(String property) {
        // A LinkedHashMap keeps the given order, and a repeated key keeps its first place but
        // takes the last value.
        Map<String, String> pairs = new LinkedHashMap<>();
        for (String pair : System.getProperty(property, "").split(";")) {
            int eq = pair.indexOf('=');
            // eq > 0 skips pieces with no '=' or an empty key, including the single empty piece of
            // an unset property; only the first '=' splits, so "a=b=c" gives key "a" and value
            // "b=c", and only the key is trimmed.
            if (eq > 0) {
                pairs.put(pair.substring(0, eq).trim(), pair.substring(eq + 1));
            }
        }
        return pairs;
    }

    private static String activityClass(String simpleName) throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        for (ActivityInfo info : pm.getPackageInfo("com.zalsaro", PackageManager.GET_ACTIVITIES).activities) {
            // Requiring the dot makes the match a whole simple name: "InfoActivity" does not match
            // "AdmissionTicketInfoActivity"; the first match in manifest order wins.
            if (info.name.endsWith("." + simpleName)) {
                return info.name;
            }
        }
        throw new IllegalArgumentException("no activity named " + simpleName + " in the manifest");
    }

    private static void printTexts(View view) {
        // A view that is INVISIBLE or GONE is skipped with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.getText().length() > 0) {
                System.out.println("  " + text.getText());
            } else if (text.getHint() != null) {
                System.out.println("  (" + text.getHint() + ")");
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
