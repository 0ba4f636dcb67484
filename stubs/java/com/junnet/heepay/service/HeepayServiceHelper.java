/*
 * Stand-in for the Heepay payment SDK's service helper (not served by any registry). Billing is not rebuilt: the
 * helper only answers as an installed payment app would when the user pays nothing. It declares exactly the
 * members the app calls, under the names the app calls them.
 */
package com.junnet.heepay.service;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;

import org.json.JSONException;
import org.json.JSONObject;

public class HeepayServiceHelper {
    /** Message codes sent to the caller's handler: the bill status, and "the service is there, start paying". */
    static final int PAY_RESULT = 1048579;
    static final int START_PAY = 1048581;
    static final String PACKAGE = "com.junnet.heepay";

    private final Context context;

    public HeepayServiceHelper(Context context) {
        this.context = context;
    }

    /** Checks that the Heepay app is installed: if so, sends START_PAY; if not, nothing starts. */
    public void a(Handler handler) {
        if (isInstalled()) {
            handler.sendEmptyMessage(START_PAY);
        }
    }

    /** Pays the bill of the bundle (tid, aid, bn): answers with the bill's status, which is always unpaid. */
    public void a(Bundle bundle, Handler handler, int requestCode) {
        if (!isInstalled()) {
            return;
        }
        try {
            JSONObject status = new JSONObject();
            status.put("bill_no", bundle.getString("bn"));
            status.put("bill_status", 0); // 0: not paid (1 would be paid)
            status.put("pay_amt", "0");
            status.put("third_status", "未支付");
            handler.obtainMessage(PAY_RESULT, status.toString()).sendToTarget();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private boolean isInstalled() {
        try {
            context.getPackageManager().getPackageInfo(PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
