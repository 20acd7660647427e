/*
 * Stand-in for the HUAWEI Ads SDK's native ad loader. Once HwAds is initialised a load hands over
 * one native ad and then reports the load done; before that it fails with an error code.
 */
package com.huawei.hms.ads.nativead;

import android.content.Context;

import com.huawei.hms.ads.AdListener;
import com.huawei.hms.ads.AdParam;
import com.huawei.hms.ads.HwAds;

public class NativeAdLoader {

    private static final int CREATIVE_TYPE_SINGLE_IMAGE = 1;
    private static final int CREATIVE_TYPE_MULTIPLE_IMAGES = 2;
    private static final int INTERACTION_TYPE_OPEN_PAGE = 1;

    private final Builder builder;

    private NativeAdLoader(Builder builder) {
        this.builder = builder;
    }

    public void loadAd(AdParam adParam) {
        HwAds.load(builder.context, () -> {
            // Here only the multi-image option picks the creative type, whereas a real loaded ad
            // carries the creative that the server returned.
            boolean multiImages = builder.configuration != null && builder.configuration.requestMultiImages;
            NativeAd nativeAd = new NativeAd(
                    multiImages ? CREATIVE_TYPE_MULTIPLE_IMAGES : CREATIVE_TYPE_SINGLE_IMAGE,
                    INTERACTION_TYPE_OPEN_PAGE);
            if (builder.loadedListener != null) {
                builder.loadedListener.onNativeAdLoaded(nativeAd);
            }
            builder.adListener.onAdLoaded();
        }, errorCode -> builder.adListener.onAdFailed(errorCode));
    }

    public static class Builder {
        private final Context context;
        private NativeAd.NativeAdLoadedListener loadedListener;
        private AdListener adListener = new AdListener();
        private NativeAdConfiguration configuration;

        /** Every placement loads alike here. */
        public Builder(Context context, String adId) {
            this.context = context;
        }

        public Builder setNativeAdLoadedListener(NativeAd.NativeAdLoadedListener loadedListener) {
            this.loadedListener = loadedListener;
            return this;
        }

        public Builder setAdListener(AdListener adListener) {
            this.adListener = adListener;
            return this;
        }

        public Builder setNativeAdOptions(NativeAdConfiguration configuration) {
            this.configuration = configuration;
            return this;
        }

        public NativeAdLoader build() {
            return new NativeAdLoader(this);
        }
    }
}
