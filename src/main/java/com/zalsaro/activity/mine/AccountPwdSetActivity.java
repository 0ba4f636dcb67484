package com.zalsaro.activity.mine;

import android.app.Activity;

/** Pay-password setting: opened by the checkout; not part of this project, so it starts empty. */
public class AccountPwdSetActivity extends Activity {
}
