package com.zalsaro.activity.general;

import android.app.Activity;

/** Full-size image viewer: opened from the topic screen; not part of this project, so it starts empty. */
public class FullImageViewActivity extends Activity {
}
