package com.zalsaro;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.zalsaro.entity.UserInfo;
import com.zalsaro.util.PrefHelper;

import java.io.File;

public class HSApplication extends Application {
    private static HSApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static Context getAppContext() {
        return instance;
    }

    /** The app's own storage folder, ending with a separator. */
    public static String getStoragePath() {
        File dir = instance.getExternalFilesDir(null);
        if (dir == null) {
            dir = instance.getFilesDir();
        }
        return dir.getAbsolutePath() + File.separator;
    }

    /** The signed-in user, stored by the sign-in screen; an empty user when signed out. */
    public static UserInfo getCurrentUser() {
        return new UserInfo(PrefHelper.getString("user_id"), PrefHelper.getString("token"));
    }

    public static boolean isLogin() {
        return !TextUtils.isEmpty(getCurrentUser().getToken());
    }
}
