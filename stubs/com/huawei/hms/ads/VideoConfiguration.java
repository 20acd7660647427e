/*
 * Stand-in for the HUAWEI Ads SDK's video settings of a native ad.
 */
package com.huawei.hms.ads;

public class VideoConfiguration {

    public static class Builder {
        private final VideoConfiguration configuration = new VideoConfiguration();

        /** No video plays here, muted or not. */
        public Builder setStartMuted(boolean startMuted) {
            return this;
        }

        public VideoConfiguration build() {
            return configuration;
        }
    }
}
