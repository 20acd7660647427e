/*
 * Stand-in for the medium native ad template of HUAWEI's ads integration: a plain light-blue card
 * with the word 广告 on it, in place of the ad's image and text.
 */
package com.huawei.hms.ads.sdk;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.huawei.hms.ads.nativead.NativeAd;

public class NativeViewFactory {

    private static final int CARD_HEIGHT_DP = 200;

    public static View createMediumAdView(NativeAd nativeAd, ViewGroup parentView) {
        TextView card = new TextView(parentView.getContext());
        card.setText("广告");
        card.setTextColor(Color.BLACK);
        card.setBackgroundColor(Color.rgb(0xBB, 0xDE, 0xFB));
        card.setGravity(Gravity.CENTER);
        card.setMinHeight(Math.round(CARD_HEIGHT_DP * parentView.getResources().getDisplayMetrics().density));
        return card;
    }
}
