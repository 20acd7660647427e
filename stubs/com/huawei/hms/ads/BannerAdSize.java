/*
 * Stand-in for the HUAWEI Ads SDK's banner sizes.
 */
package com.huawei.hms.ads;

public class BannerAdSize {

    public static final BannerAdSize BANNER_SIZE_360_57 = new BannerAdSize();

    private BannerAdSize() {
    }
}
