package com.zalsaro.activity.mine;

import android.app.Activity;

/** Another user's profile: opened from the topic screen; not part of this project, so it starts empty. */
public class UserInfoActivity extends Activity {
}
