/*
 * Stand-in for the HUAWEI Ads SDK's interstitial ad. A load succeeds once HwAds is initialised;
 * a shown ad opens and then closes, and must be loaded again before the next show.
 */
package com.huawei.hms.ads;

import android.app.Activity;
import android.content.Context;

public class InterstitialAd {

    private final Context context;
    private AdListener adListener = new AdListener();
    private boolean loaded;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    /** Every placement loads alike here. */
    public void setAdId(String adId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdParam adParam) {
        HwAds.load(context, () -> {
            loaded = true;
            adListener.onAdLoaded();
        }, errorCode -> adListener.onAdFailed(errorCode));
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show(Activity activity) {
        if (!loaded) {
            return;
        }
        loaded = false;
        HwAds.post(adListener::onAdOpened);
        // Here the ad closes straight after opening, with no user action, whereas a real
        // interstitial closes when the user dismisses it.
        HwAds.post(adListener::onAdClosed);
    }
}
