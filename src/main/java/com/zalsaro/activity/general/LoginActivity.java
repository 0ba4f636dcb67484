/*
 * Signs in user 1 without showing anything: writes the id and token that
 * HSApplication.getCurrentUser() reads, then finishes at once with RESULT_OK so the caller can go
 * on.
 */
package com.zalsaro.activity.general;

import android.app.Activity;
import android.os.Bundle;

import com.zalsaro.util.PrefHelper;

/** Sign-in stand-in: sign-in is not rebuilt; this signs in the seeded user 1 at once and returns RESULT_OK. */
public class LoginActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PrefHelper.putString("user_id", "1");
        PrefHelper.putString("token", "token-1");
        setResult(RESULT_OK);
        finish();
    }
}
