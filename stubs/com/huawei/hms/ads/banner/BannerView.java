/*
 * Stand-in for the HUAWEI Ads SDK's banner view: a solid grey strip. A load succeeds once HwAds
 * is initialised; a destroyed view loads nothing.
 */
package com.huawei.hms.ads.banner;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;

import com.huawei.hms.ads.AdListener;
import com.huawei.hms.ads.AdParam;
import com.huawei.hms.ads.BannerAdSize;
import com.huawei.hms.ads.HwAds;

public class BannerView extends FrameLayout {

    private String adId;
    private BannerAdSize bannerAdSize;
    private long refreshSeconds;
    private AdListener adListener = new AdListener();
    private boolean destroyed;

    public BannerView(Context context) {
        super(context);
        setBackgroundColor(Color.LTGRAY);
    }

    public void setAdId(String adId) {
        this.adId = adId;
    }

    public void setBannerAdSize(BannerAdSize bannerAdSize) {
        this.bannerAdSize = bannerAdSize;
    }

    public void setBannerRefresh(long refreshSeconds) {
        this.refreshSeconds = refreshSeconds;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdParam adParam) {
        HwAds.post(() -> {
            if (destroyed) {
                return;
            }
            if (!HwAds.isInitialized(getContext())) {
                adListener.onAdFailed(HwAds.ERROR_CODE_NOT_INITIALIZED);
                return;
            }
            adListener.onAdLoaded();
        });
    }

    public void destroy() {
        destroyed = true;
    }
}
