package com.zalsaro.activity.general;

import android.app.Activity;

/** Report form: opened from the topic screen; not part of this project, so it starts empty. */
public class SuggestionActivity extends Activity {
}
