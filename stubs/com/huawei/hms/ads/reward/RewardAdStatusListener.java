/*
 * Stand-in for the HUAWEI Ads SDK's listener of a reward ad being shown.
 */
package com.huawei.hms.ads.reward;

public class RewardAdStatusListener {

    public void onRewardAdOpened() {
    }

    public void onRewarded(Reward reward) {
    }

    public void onRewardAdClosed() {
    }

    public void onRewardAdFailedToShow(int errorCode) {
    }
}
