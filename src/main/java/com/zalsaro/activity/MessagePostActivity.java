package com.zalsaro.activity;

import android.app.Activity;

/** Private message form: opened from the topic screen; not part of this project, so it starts empty. */
public class MessagePostActivity extends Activity {
}
