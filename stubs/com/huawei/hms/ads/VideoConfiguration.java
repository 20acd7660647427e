/*
 * Stand-in for the HUAWEI Ads SDK's video settings of a native ad.
 */
package com.huawei.hms.ads;

public class VideoConfiguration {

    private boolean startMuted;

    public static class Builder {
        private final VideoConfiguration configuration = new VideoConfiguration();

        public Builder setStartMuted(boolean startMuted) {
            configuration.startMuted = startMuted;
            return this;
        }

        public VideoConfiguration build() {
            return configuration;
        }
    }
}
