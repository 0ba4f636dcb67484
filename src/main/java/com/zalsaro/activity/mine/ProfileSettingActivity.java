package com.zalsaro.activity.mine;

import android.app.Activity;

/** Own profile settings: opened from the topic screen; not part of this project, so it starts empty. */
public class ProfileSettingActivity extends Activity {
}
