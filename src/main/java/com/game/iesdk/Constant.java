/*
 * Static, reassignable settings read by other classes: the identity text and contact email, the
 * distribution channel tag, ad slot identifiers for production and test, a debug flag, and the
 * base address of the hosted privacy page.
 */
package com.game.iesdk;

public class Constant {

    public static String SoftName = "示例工作室";
    public static String SoftNum = "2024SR1104009";
    public static String CompanyName = "样例工作室";
    public static String CompanyEmail = "contact@studio.example";
    public static String Channel = "hwapk";

    public static String MediaId = "undefined";

    public static String RewardId = "YOUR_REWARD_AD_ID";//激励广告ID
    public static String NativeId = "YOUR_NATIVE_AD_ID";//原生广告
    public static String InterstitialtId = "YOUR_INTERSTITIAL_AD_ID";//插屏广告
    public static String BannerId = "YOUR_BANNER_AD_ID";//横幅广告

    public static String RewardTestId = "testx9dtjwj8hp";
    public static String NativeTestId = "testy63txaom86";
    public static String InterstitialTestId = "testb4znbuh3n2";
    public static String BannerTestId = "YOUR_BANNER_TEST_AD_ID";


    public static Boolean DEBUG = false;

    /**
     * openPrivacyPolicyPage appends CompanyName directly to this value, so its trailing slash is
     * the only separator before that path segment.
     */
    public static String PrivacyUrl = "http://privacy.example/";

}
