package com.zalsaro.activity.general;

import android.app.Activity;

/** Comment (reply) form: opened from the topic screen; not part of this project, so it starts empty. */
public class CommentPostActivity extends Activity {
}
