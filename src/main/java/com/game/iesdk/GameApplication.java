/*
 * Keeps the running Application in a static field from onCreate, so that InitSdk, which takes no
 * arguments, can hand it to HwAds.init.
 */
package com.game.iesdk;

import android.app.Application;

import com.huawei.hms.ads.HwAds;

public class GameApplication extends Application {

    static GameApplication sInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
    }

    /**
     * Initialises HUAWEI Ads; called only once the privacy policy has been accepted.
     */
    public static void InitSdk() {
        HwAds.init(sInstance);
    }
}
