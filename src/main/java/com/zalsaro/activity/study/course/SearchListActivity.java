package com.zalsaro.activity.study.course;

import android.app.Activity;

/** List of search results: opened from the topic screen; not part of this project, so it starts empty. */
public class SearchListActivity extends Activity {
}
