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

    private AdListener adListener = new AdListener();
    private boolean destroyed;

    public BannerView(Context context) {
        super(context);
        setBackgroundColor(Color.LTGRAY);
    }

    /** Every placement, size and refresh loads alike here: the view is sized by its parent. */
    public void setAdId(String adId) {
    }

    public void setBannerAdSize(BannerAdSize bannerAdSize) {
    }

    public void setBannerRefresh(long refreshSeconds) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdParam adParam) {
        HwAds.load(getContext(), () -> {
            if (!destroyed) {
                adListener.onAdLoaded();
            }
        }, errorCode -> {
            if (!destroyed) {
                adListener.onAdFailed(errorCode);
            }
        });
    }

    public void destroy() {
        // Here destroy only sets a flag that drops later load callbacks and frees nothing, whereas
        // the real view releases its ad resources.
        destroyed = true;
    }
}
