/*
 * request reads the address and parameters, adds the token and captures the listener on the
 * calling thread. The POST itself and the JSON parsing run on a pool thread, and the result is
 * posted to the main Looper, where deliver hides the loading indicator and picks one callback.
 * Every request gets exactly one of the three callbacks, with this helper's flag.
 */
package com.zalsaro.network;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.zalsaro.HSApplication;
import com.zalsaro.R;
import com.zalsaro.common.CommonActivity;
import com.zalsaro.widget.CustomToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends a UrlHelper's request to the server (a POST of its parameters, with the signed-in user's token) on a
 * worker thread and answers on the main thread: an answer whose "code" is 0 goes to onSuccess, another answer to
 * onResponseError, no answer to onRequestFailed. The flag given at construction is handed back. When the context
 * is a CommonActivity, its loading indicator is hidden as the answer arrives.
 */
public class HttpHelper {
    /**
     * A cached pool starts a new thread whenever none is idle, so requests never wait for each
     * other.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    public interface HttpListener {
        void onSuccess(JsonObject object, int callBackType);

        /** No answer. Return true when handled, false to show the default message. */
        boolean onRequestFailed(int callBackType);

        /** An error answer. Return true when handled, false to show the answer's "msg". */
        boolean onResponseError(JsonObject object, int callBackType, boolean isError);
    }

    /**
     * Given back as callBackType so one listener can tell several helpers apart. The one-argument
     * constructor uses 0.
     */
    private final int flag;
    private final Context context;

    public HttpHelper(Context context) {
        this(0, context);
    }

    public HttpHelper(int flag, Context context) {
        this.flag = flag;
        this.context = context;
    }

    public void request(final UrlHelper urlHelper, final HttpListener listener) {
        // Only the address goes in the URL; all parameters travel in the POST body.
        final String url = urlHelper.getBaseUrl();
        // The query is already encoded by UrlHelper, so it is set as encoded to avoid encoding it
        // twice. With no parameters, null keeps the body empty.
        final Uri.Builder body = new Uri.Builder().encodedQuery(urlHelper.getQuery().isEmpty() ? null : urlHelper.getQuery());
        // A token the caller put in the parameters wins; otherwise the signed-in user's token is
        // appended. Example: params a=1 while signed in give the body "a=1&token=…".
        if (HSApplication.isLogin() && !urlHelper.getParams().containsKey("token")) {
            body.appendQueryParameter("token", HSApplication.getCurrentUser().getToken());
        }
        final Handler main = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                JsonObject answer;
                try {
                    String query = body.build().getEncodedQuery();
                    // Anything that goes wrong becomes null and so reaches onRequestFailed: no
                    // connection, a timeout, an HTTP error status (getInputStream throws for
                    // these), or text that is not JSON.
                    answer = new JsonObject(post(url, query == null ? "" : query));
                } catch (Exception e) {
                    answer = null;
                }
                final JsonObject result = answer;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        deliver(result, listener);
                    }
                });
            }
        });
    }

    /**
     * The loading indicator is hidden before any callback, and also on failure, so a listener may
     * show it again for a follow-up request.
     */
    private void deliver(JsonObject answer, HttpListener listener) {
        if (context instanceof CommonActivity) {
            ((CommonActivity) context).hideLoading();
        }
        if (answer == null) {
            // A listener that returns false gets the generic network_error toast.
            if (!listener.onRequestFailed(flag)) {
                CustomToast.show(HSApplication.getAppContext().getString(R.string.network_error));
            }
        } else if (answer.getInt("code") != 0) {
            // An error answer with an empty or missing "msg" shows no toast.
            if (!listener.onResponseError(answer, flag, false) && !answer.getString("msg").isEmpty()) {
                CustomToast.show(answer.getString("msg"));
            }
        } else {
            listener.onSuccess(answer, flag);
        }
    }

    /**
     * Sends the body form-encoded as UTF-8, waiting at most 10 s to connect and 20 s per read. It
     * returns the whole answer as text and throws on any failure, which request turns into a null
     * answer.
     */
    private static String post(String url, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) {
                text.write(buffer, 0, n);
            }
            in.close();
            // The bytes are decoded only once all have arrived, so a multi-byte UTF-8 character
            // split between two buffers stays whole.
            return text.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
