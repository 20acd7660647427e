/*
 * Stand-in for the HUAWEI Ads SDK's native ad, as the loader hands it over.
 */
package com.huawei.hms.ads.nativead;

public class NativeAd {

    public interface NativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }

    private final int creativeType;
    private final int interactionType;
    private DislikeAdListener dislikeAdListener;

    NativeAd(int creativeType, int interactionType) {
        this.creativeType = creativeType;
        this.interactionType = interactionType;
    }

    public int getCreativeType() {
        return creativeType;
    }

    public int getInteractionType() {
        return interactionType;
    }

    public void setDislikeAdListener(DislikeAdListener dislikeAdListener) {
        this.dislikeAdListener = dislikeAdListener;
    }

    public void destroy() {
        dislikeAdListener = null;
    }
}
