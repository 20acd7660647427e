/*
 * Stand-in for the HUAWEI Ads SDK's reward of a watched reward ad.
 */
package com.huawei.hms.ads.reward;

public class Reward {

    private final int amount;

    Reward(int amount) {
        this.amount = amount;
    }

    public int getAmount() {
        return amount;
    }
}
