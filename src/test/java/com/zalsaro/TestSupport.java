/*
 * Helpers the screen tests share: starting the test backend (ApiServer) on a port the system
 * picks, pointing the app's "server_url" preference at it, and idling the main looper until a
 * condition holds. useServer writes through PrefHelper, so it runs only once Robolectric has made
 * the application.
 */
package com.zalsaro;

import android.os.Looper;

import com.zalsaro.util.PrefHelper;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import stubs.server.ApiServer;

import static org.robolectric.Shadows.shadowOf;

/** Shared by the tests: the backend stand-in on a free port of 127.0.0.1, and waiting for answers. */
public final class TestSupport {
    private TestSupport() {
    }

    /** Starts the backend stand-in with an empty files folder. */
    public static ApiServer startServer() throws Exception {
        File files = Files.createTempDirectory("files").toFile();
        // Port 0 lets the system choose a free port, which port() reports afterwards.
        return ApiServer.start(0, files);
    }

    /** Points the app at the server; call after Robolectric has made the application. */
    public static void useServer(ApiServer server) {
        // The trailing slash lets relative paths such as "answer/cards" be appended directly.
        PrefHelper.putString("server_url", "http://127.0.0.1:" + server.port() + "/");
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            // The condition is checked after each idle, so one already true costs a single idle;
            // the 20 ms sleep gives background threads time to post their results.
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            Thread.sleep(20);
        }
    }
}
