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

    /** No dislike feedback is offered here, so the listener is never called. */
    public void setDislikeAdListener(DislikeAdListener dislikeAdListener) {
    }

    public void destroy() {
    }
}
