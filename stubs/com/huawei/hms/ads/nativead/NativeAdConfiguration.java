/*
 * Stand-in for the HUAWEI Ads SDK's native ad request options.
 */
package com.huawei.hms.ads.nativead;

import com.huawei.hms.ads.VideoConfiguration;

public class NativeAdConfiguration {

    boolean requestMultiImages;

    public static class Builder {
        private final NativeAdConfiguration configuration = new NativeAdConfiguration();

        /** The placeholder card draws no ad-choices icon and plays no video. */
        public Builder setChoicesPosition(int choicesPosition) {
            return this;
        }

        public Builder setVideoConfiguration(VideoConfiguration videoConfiguration) {
            return this;
        }

        public Builder setRequestMultiImages(boolean requestMultiImages) {
            configuration.requestMultiImages = requestMultiImages;
            return this;
        }

        public NativeAdConfiguration build() {
            return configuration;
        }
    }
}
