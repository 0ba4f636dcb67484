package com.zalsaro.activity.mine;

import android.app.Activity;

/** Delivery addresses: opened by the checkout; not part of this project, so it starts empty. */
public class AddressActivity extends Activity {
}
