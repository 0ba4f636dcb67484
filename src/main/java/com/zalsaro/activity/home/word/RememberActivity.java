package com.zalsaro.activity.home.word;

import android.app.Activity;

/** Word study for a chapter (extras repo_id, chapter, isbook): opened from the word-book chapters; not part of this project, so it starts empty. */
public class RememberActivity extends Activity {
}
