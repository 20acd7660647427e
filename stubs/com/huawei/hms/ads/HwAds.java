/*
 * Stand-in for the HUAWEI Ads SDK (an ad service: not rebuilt). Loads fail before init; after
 * init they succeed, with the callbacks posted to the main looper as the SDK delivers them.
 */
package com.huawei.hms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class HwAds {

    /** The error code of every load made before init. */
    public static final int ERROR_CODE_NOT_INITIALIZED = 1;

    private static Context sAppContext;

    public static void init(Context context) {
        sAppContext = context == null ? null : context.getApplicationContext();
    }

    /** The SDK counts as initialised for the application that init was called with. */
    public static boolean isInitialized(Context context) {
        return sAppContext != null && context != null && sAppContext == context.getApplicationContext();
    }

    public static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }
}
