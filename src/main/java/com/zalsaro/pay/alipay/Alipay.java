/*
 * One shared instance takes an activity, the order string and a callback through init, and pay
 * then runs the Alipay PayTask on a new thread. The result string is parsed with PayResult, and
 * its status is posted to the main Looper, where report maps it to exactly one callback method.
 */
package com.zalsaro.pay.alipay;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;

/** Runs an Alipay payment (PayTask, off the main thread) and reports its result status on the main thread. */
public class Alipay {
    /**
     * init has to be called before each pay, because pay clears the stored activity and callback.
     */
    private static final Alipay INSTANCE = new Alipay();

    private Activity activity;
    private String orderInfo;
    private AlipayResultCallBack callBack;

    public interface AlipayResultCallBack {
        void onSuccess();

        void onError(int resultStatus);

        void onProcessing();

        void onCancel();
    }

    public static Alipay getInstance() {
        return INSTANCE;
    }

    public Alipay init(Activity activity, String orderInfo, AlipayResultCallBack callBack) {
        this.activity = activity;
        this.orderInfo = orderInfo;
        this.callBack = callBack;
        return this;
    }

    public void pay() {
        final Activity payActivity = activity;
        final String payInfo = orderInfo;
        final AlipayResultCallBack payCallBack = callBack;
        // Clearing the fields keeps the shared instance from holding the activity and callback
        // once the payment has started; the locals carry them into the thread.
        activity = null;
        callBack = null;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // PayTask.pay blocks until the payment ends, which is why this runs on its own
                // thread rather than the main one.
                final String status = new PayResult(new PayTask(payActivity).pay(payInfo, true)).getResultStatus();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        report(status, payCallBack);
                    }
                });
            }
        }).start();
    }

    private static void report(String status, AlipayResultCallBack callBack) {
        // A null callback leaves the result unreported.
        if (callBack == null) {
            return;
        }
        if (TextUtils.equals(status, "9000")) {
            callBack.onSuccess();
        } else if (TextUtils.equals(status, "8000")) {
            callBack.onProcessing();
        } else if (TextUtils.equals(status, "6001")) {
            callBack.onCancel();
        } else {
            // Any other status goes to onError as a number. For example "4000" gives 4000, while
            // null, empty, non-numeric text or more than nine digits gives -1. Up to nine digits
            // always fit in an int.
            callBack.onError(status != null && status.matches("\\d{1,9}") ? Integer.parseInt(status) : -1);
        }
    }
}
