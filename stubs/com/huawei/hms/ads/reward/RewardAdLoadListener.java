/*
 * Stand-in for the HUAWEI Ads SDK's reward ad load listener.
 */
package com.huawei.hms.ads.reward;

public class RewardAdLoadListener {

    public void onRewardedLoaded() {
    }

    public void onRewardAdFailedToLoad(int errorCode) {
    }
}
