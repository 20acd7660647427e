/*
 * Stand-in for the HUAWEI Ads SDK's ad listener: every callback does nothing unless overridden.
 */
package com.huawei.hms.ads;

public class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailed(int errorCode) {
    }

    public void onAdClosed() {
    }

    public void onAdClicked() {
    }

    public void onAdOpened() {
    }
}
