package com.zalsaro.activity.general;

import android.app.Activity;

/** Search screen (picks a board when moving a topic): opened from the topic screen; not part of this project, so it starts empty. */
public class SearchActivity extends Activity {
}
