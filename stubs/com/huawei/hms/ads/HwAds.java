/*
 * Stand-in for the HUAWEI Ads SDK (an ad service: not rebuilt). Loads fail before init; after
 * init they succeed, with the callbacks posted to the main looper as the SDK delivers them.
 */
package com.huawei.hms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.function.IntConsumer;

public class HwAds {

    /** The error code of every load made before init. */
    public static final int ERROR_CODE_NOT_INITIALIZED = 1;

    private static Context sAppContext;

    public static void init(Context context) {
        sAppContext = context == null ? null : context.getApplicationContext();
    }

    /**
     * Delivers the result of a load made from a context: it succeeds only for the application that
     * init was called with, and fails with ERROR_CODE_NOT_INITIALIZED otherwise.
     */
    public static void load(Context context, Runnable onLoaded, IntConsumer onFailed) {
        // Here the outcome depends only on init having been called for the same application, with
        // no ad request sent, whereas the real SDK fetches ads from its servers.
        post(() -> {
            if (sAppContext != null && context != null && sAppContext == context.getApplicationContext()) {
                onLoaded.run();
            } else {
                onFailed.accept(ERROR_CODE_NOT_INITIALIZED);
            }
        });
    }

    public static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }
}
