/*
 * Stand-in for the HUAWEI Ads SDK's reward ad. A load succeeds once HwAds is initialised; a shown
 * ad opens, is watched to the end (one reward) and closes, and must be loaded again to show again.
 */
package com.huawei.hms.ads.reward;

import android.app.Activity;
import android.content.Context;

import com.huawei.hms.ads.AdParam;
import com.huawei.hms.ads.HwAds;

public class RewardAd {

    /** The error code of a show without a loaded ad. */
    private static final int ERROR_CODE_NOT_LOADED = 2;
    private static final int REWARD_AMOUNT = 1;

    private final Context context;
    private boolean loaded;

    /** Every placement loads alike here. */
    public RewardAd(Context context, String adId) {
        this.context = context;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void loadAd(AdParam adParam, RewardAdLoadListener listener) {
        HwAds.load(context, () -> {
            loaded = true;
            listener.onRewardedLoaded();
        }, errorCode -> listener.onRewardAdFailedToLoad(errorCode));
    }

    public void show(Activity activity, RewardAdStatusListener listener) {
        if (!loaded) {
            HwAds.post(() -> listener.onRewardAdFailedToShow(ERROR_CODE_NOT_LOADED));
            return;
        }
        loaded = false;
        HwAds.post(listener::onRewardAdOpened);
        HwAds.post(() -> listener.onRewarded(new Reward(REWARD_AMOUNT)));
        // Here open, reward and close follow at once without the user watching or dismissing the
        // ad, unlike the real SDK.
        HwAds.post(listener::onRewardAdClosed);
    }
}
