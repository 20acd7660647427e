/*
 * Writes boolean flags into the private iesdk_prefs file through one shared instance. It reaches
 * the file through GameApplication.sInstance, so that application's onCreate must have run first.
 */
package com.game.iesdk;

import android.content.Context;

/**
 * Flags kept in the application's SharedPreferences.
 */
public class IESdkUtil {

    private static final String PREFS_NAME = "iesdk_prefs";
    private static final IESdkUtil INSTANCE = new IESdkUtil();

    public static IESdkUtil getInstance() {
        return INSTANCE;
    }

    public void putBoolean(String key, boolean value) {
        GameApplication.sInstance.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putBoolean(key, value).apply();
    }
}
