package com.zalsaro.activity.topic;

import android.app.Activity;

/** Topic form (edits a topic): opened from the topic screen; not part of this project, so it starts empty. */
public class TopicPostActivity extends Activity {
}
