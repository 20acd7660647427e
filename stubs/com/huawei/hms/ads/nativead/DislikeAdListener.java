/*
 * Stand-in for the HUAWEI Ads SDK's dislike feedback listener of a native ad.
 */
package com.huawei.hms.ads.nativead;

public interface DislikeAdListener {
    void onAdDisliked();
}
