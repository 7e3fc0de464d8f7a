/*
 * Prepares shared state once per process before any activity starts: the database and preferences
 * in Utils, language, lock flag, saved font scale, theme and the app directories under PathUtils.
 */
package com.garvevik.habitx;

import android.content.Context;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.garvevik.utils.PathUtils;
import com.garvevik.utils.Utils;

public class BaseApplication extends MultiDexApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        initUtils();
        Utils.applyTheme();
        PathUtils.DirPath(this);
        PathUtils.CreateFolder();

    }

    private void initUtils() {
        Utils.initDbInstance(this);
        Utils.initPreferences(this);
        Utils.getLanguage(this);
        Utils.lockState = true;
        Utils.savePrefs("system_fontScale", getResources().getConfiguration().fontScale);
        PathUtils.DirPath(this);
        PathUtils.CreateFolder();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex is installed in attachBaseContext, before onCreate, so classes in secondary dex
        // files can load.
        MultiDex.install(this);
    }
}
