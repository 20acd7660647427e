/*
 * Drives banner, interstitial, native and reward ads for a Cocos game activity. The public Load*
 * and ShowBanner entry points parse a request string, run quick gate checks on the caller's
 * thread, return a result string at once, and post the real ad work to the UI thread. Interstitial
 * and native requests share one rotation, a first-call preload-only step, a 2 s request spacing
 * and a 30 s close cooldown. Each type decides under its own lock in a prepare*Action step, then
 * calls the SDK outside the lock; fail counts, one-hour expiry and load tokens decide when an
 * instance is rebuilt. Showing any fullscreen ad detaches the banner, closing or failing one
 * restores it, and onHostActivityDestroy resets the state.
 */
package com.game.iesdk;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.huawei.hms.ads.AdListener;
import com.huawei.hms.ads.AdParam;
import com.huawei.hms.ads.BannerAdSize;
import com.huawei.hms.ads.InterstitialAd;
import com.huawei.hms.ads.VideoConfiguration;
import com.huawei.hms.ads.banner.BannerView;
import com.huawei.hms.ads.nativead.DislikeAdListener;
import com.huawei.hms.ads.nativead.NativeAd;
import com.huawei.hms.ads.nativead.NativeAdConfiguration;
import com.huawei.hms.ads.nativead.NativeAdLoader;
import com.huawei.hms.ads.reward.Reward;
import com.huawei.hms.ads.reward.RewardAd;
import com.huawei.hms.ads.reward.RewardAdLoadListener;
import com.huawei.hms.ads.reward.RewardAdStatusListener;
import com.huawei.hms.ads.sdk.NativeViewFactory;

import java.util.concurrent.TimeUnit;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static, so one set of ad state is shared by whatever activity AppActivity
 * currently exposes until onHostActivityDestroy clears it.
 */
public class AdTool {
    private static final String TAG = "AdTool";
    /**
     * Once an instance's failure count reaches this value, which happens on the third failure, its
     * state is reset and the next request builds a fresh instance.
     */
    private static final int MAX_FAIL_COUNT = 3;
    /**
     * Age limit after which a cached instance is rebuilt; isInterstitialExpiredLocked and
     * isNativeExpiredLocked both use it, measured on elapsedRealtime.
     */
    private static final long SINGLE_INTERSTITIAL_EXPIRE_MS = TimeUnit.HOURS.toMillis(1);
    /**
     * Minimum spacing between accepted interstitial/native requests: a request 1500 ms after the
     * last accepted one is refused, one at 2000 ms passes.
     */
    private static final long REQUEST_INTERVAL_MS = 2000L;
    /**
     * Minimum gap between two banner loadAd calls, checked both when the action is prepared and
     * again just before loading.
     */
    private static final long BANNER_REQUEST_INTERVAL_MS = TimeUnit.SECONDS.toMillis(30);
    /**
     * Wait after a counted close of a banner, or of an interstitial or native ad, before a new
     * non-wuchu request of that kind is accepted; measured on the wall clock.
     */
    private static final long AD_CLOSE_COOLDOWN_MS = TimeUnit.SECONDS.toMillis(30);
    private static final String KEY_BANNER_AD_ID = "bannerAdId";
    private static final String KEY_INTERSTITIAL_AD_ID = "interstitialAdId";
    private static final String KEY_NATIVE_AD_ID = "nativeAdId";
    private static final String KEY_REWARD_AD_ID = "rewardAdId";
    private static final String KEY_AD_ID = "adId";
    /**
     * These match the BANNER_SIZE_360_57 size set on the view; at density 3.0 they give a 1080 x
     * 171 px slot.
     */
    private static final int BANNER_WIDTH_DP = 360;
    private static final int BANNER_HEIGHT_DP = 57;
    private static final int BANNER_REFRESH_SECONDS = 60;
    private static final int NATIVE_CARD_MAX_WIDTH_DP = 360;
    private static final int NATIVE_CARD_MARGIN_DP = 16;
    private static final int NATIVE_CLOSE_HOT_SIZE_DP = 32;
    private static final int NATIVE_CLOSE_MARGIN_DP = 8;
    private static final String NATIVE_CONTAINER_TAG = "sdk_native_container";
    /**
     * A factor of 1.0 leaves the native card unscaled; scaleNativeOverlayPx divides by it so the
     * close button would keep its dp size if the card were scaled.
     */
    private static final float NATIVE_SCALE_FACTOR = 1.0f;
    private static final String BANNER_CONTAINER_TAG = "sdk_banner_container";
    /**
     * With 1.0 the banner container equals the unscaled banner size; attachBannerToRoot multiplies
     * by it to size the container around a scaled view.
     */
    private static final float BANNER_SCALE_FACTOR = 1.0f;
    private static final String BANNER_POSITION_TOP = "top";
    private static final String BANNER_POSITION_BOTTOM = "bottom";

    /**
     * Guards the rotation flag, the first-call skip flag and the last accepted fullscreen request
     * time.
     */
    private static final Object sFullscreenSequenceLock = new Object();
    /**
     * Guards the four reward fields; reward callbacks compare their own instance with sRewardAd
     * under it before touching the flags.
     */
    private static final Object sRewardLock = new Object();
    /**
     * Guards the interstitial fields; listener callbacks compare their own instance with
     * sInterstitialAd under this lock to ignore replaced instances.
     */
    private static final Object sInterstitialLock = new Object();
    /**
     * Guards the native fields, including the load token and the cached NativeAd.
     */
    private static final Object sNativeLock = new Object();
    /**
     * Held where sBannerWuchu or sBannerLastCloseTimeMs is read or written; most other banner
     * fields are used without a lock.
     */
    private static final Object sBannerLock = new Object();
    /**
     * Guards the close time shared by interstitial and native ads.
     */
    private static final Object sNativeInterstitialCooldownLock = new Object();

    private static volatile boolean sAdsInitialized;
    /**
     * elapsedRealtime of the last interstitial/native request that passed the 2 s check; 0 until
     * the first accepted request.
     */
    private static long sLastFullscreenRequestTimeMs;
    /**
     * Starts false, so the first request that reaches the rotation serves an interstitial and the
     * next one a native ad.
     */
    private static boolean sNextFullscreenUseNative;

    private static RewardAd sRewardAd;
    private static String sRewardAdId;
    private static boolean sRewardLoading;
    private static boolean sRewardShowing;

    private static InterstitialAd sInterstitialAd;
    private static String sInterstitialAdId;
    private static long sInterstitialCreateTimeMs;
    private static int sInterstitialFailCount;
    private static boolean sInterstitialLoading;
    private static boolean sInterstitialShowing;
    /**
     * Holds the wuchu flag of the latest interstitial request; shouldRecordInterstitialClose skips
     * the close cooldown when it is true.
     */
    private static boolean sInterstitialWuchu;
    private static NativeAd sNativeAd;
    private static String sNativeAdId;
    private static long sNativeCreateTimeMs;
    private static int sNativeFailCount;
    /**
     * Incremented for each new native load and on every native reset; load callbacks carry the
     * token they started with and are ignored once it no longer matches.
     */
    private static long sNativeLoadToken;
    private static boolean sNativeLoading;
    private static boolean sNativeShowing;
    private static boolean sNativeWuchu;
    /**
     * Set by the first LoadInterstitialAds or LoadNativeAds call that reaches the skip check; that
     * call only preloads.
     */
    private static boolean sHasSkippedFirstLoadInterstitialRequest;
    /**
     * Wall-clock time of the last counted interstitial or native close, shared so that closing one
     * blocks both for 30 s.
     */
    private static long sNativeInterstitialLastCloseTimeMs;

    private static BannerView sBannerView;
    private static String sBannerAdId;
    private static boolean sBannerLoading;
    /**
     * True after onAdLoaded until the next load, failure or destroy; prepareBannerAction uses it
     * to avoid reloading a view that already holds an ad.
     */
    private static boolean sBannerLoaded;
    /**
     * elapsedRealtime of the last banner loadAd call, with 0 meaning none yet; destroyBannerView
     * keeps it, so the 30 s spacing spans banner instances.
     */
    private static long sLastBannerLoadTimeMs;
    /**
     * True while the current view is detached only because a fullscreen ad is showing, which means
     * it can be re-attached unchanged.
     */
    private static boolean sBannerHiddenForFullscreen;
    /**
     * Set when a banner must come back after the fullscreen ad ends; the sPending fields below
     * hold the ad ID, position and wuchu flag to restore with.
     */
    private static boolean sBannerRestorePending;
    private static String sPendingBannerAdId;
    private static String sBannerPosition = BANNER_POSITION_BOTTOM;
    private static String sPendingBannerPosition = BANNER_POSITION_BOTTOM;
    private static boolean sPendingBannerWuchu;
    private static boolean sBannerWuchu;
    private static long sBannerLastCloseTimeMs;

    /**
     * Parsed form of a caller's request string; parseAdStateRequest and buildBannerRequest give
     * every field a default before anything is read.
     */
    private static final class AdStateRequest {
        private boolean isShow;
        private String position;
        private String adId;
        private boolean wuchu;
        private boolean preloadOnly;
    }

    /**
     * Decision made under sInterstitialLock by prepareInterstitialAction and carried out after the
     * lock is released: show the instance, load it, or only log the message.
     */
    private static final class InterstitialRequestAction {
        private final InterstitialAd interstitialAd;
        private final boolean shouldShow;
        private final boolean shouldLoad;
        private final String message;

        private InterstitialRequestAction(InterstitialAd interstitialAd, boolean shouldShow, boolean shouldLoad, String message) {
            this.interstitialAd = interstitialAd;
            this.shouldShow = shouldShow;
            this.shouldLoad = shouldLoad;
            this.message = message;
        }
    }

    /**
     * Outcome of prepareBannerAction: whether bannerView should be loaded, plus the message logged
     * either way.
     */
    private static final class BannerRequestAction {
        private final BannerView bannerView;
        private final boolean shouldLoad;
        private final String message;

        private BannerRequestAction(BannerView bannerView, boolean shouldLoad, String message) {
            this.bannerView = bannerView;
            this.shouldLoad = shouldLoad;
            this.message = message;
        }
    }

    /**
     * Outcome of prepareNativeAction; loadToken is non-zero only when shouldLoad is set, and it
     * must reach loadNativeAd so the load callbacks can detect staleness.
     */
    private static final class NativeRequestAction {
        private final NativeAd nativeAd;
        private final boolean shouldShow;
        private final boolean shouldLoad;
        private final long loadToken;
        private final String message;

        private NativeRequestAction(NativeAd nativeAd, boolean shouldShow, boolean shouldLoad, long loadToken, String message) {
            this.nativeAd = nativeAd;
            this.shouldShow = shouldShow;
            this.shouldLoad = shouldLoad;
            this.loadToken = loadToken;
            this.message = message;
        }
    }

    /**
     * Gates an interstitial/native rotation request and returns at once; the ad is shown later on
     * the UI thread. The checks run in order: activity, both ad IDs, SDK initialisation, no
     * fullscreen ad showing, the one-time preload-only first call, the 30 s close cooldown
     * (skipped for wuchu), then the 2 s spacing. Only a request passing all of them flips the
     * rotation, so a call refused by the cooldown leaves the next served type unchanged.
     */
    public static String LoadInterstitialAds(String data) {
        final AppActivity activity = getHostActivity();
        AdStateRequest request = parseAdStateRequest(
                data,
                getDefaultInterstitialAdId(),
                KEY_INTERSTITIAL_AD_ID,
                KEY_AD_ID
        );
        final String adId = request.adId;
        // The native ID comes from the same string, but only its nativeAdId key or a plain
        // non-JSON string is read, and an interstitial constant falls back to the default native
        // ID; it serves the native turn of the rotation.
        final String nativeAdId = resolveNativeAdId(data);
        if (activity == null) {
            return SdkTool.buildResult(false, false, "插屏广告展示失败：当前页面不可用");
        }
        if (TextUtils.isEmpty(adId)) {
            String message = "插屏广告展示失败：广告位ID为空";
            Log.w(TAG, message);
            return SdkTool.buildResult(false, false, message);
        }
        if (TextUtils.isEmpty(nativeAdId)) {
            String message = "原生广告展示失败：广告位ID为空";
            Log.w(TAG, message);
            return SdkTool.buildResult(false, false, message);
        }
        if (!SdkTool.sAdsInitialized) {
            return SdkTool.buildResult(false, false, "插屏广告展示失败：广告SDK未初始化");
        }
        if (isFullscreenAdShowing()) {
            return SdkTool.buildResult(false, false, "全屏广告正在展示中，请稍后重试");
        }
        // The first call across both entry points only warms both caches and returns a success
        // result; it neither stamps the 2 s timer nor flips the rotation.
        if (consumeFirstLoadInterstitialSkip()) {
            ensureInterstitialPreloaded(activity, adId);
            ensureNativePreloaded(activity, nativeAdId);
            return SdkTool.buildResult(true, false, "首次调用仅预加载广告，本次不展示");
        }
        String blockMessage = getInterstitialRequestBlockMessage(request.wuchu);
        if (!TextUtils.isEmpty(blockMessage)) {
            Log.w(TAG, blockMessage);
            return SdkTool.buildResult(false, false, blockMessage);
        }
        // Checked last among the gates, so a request refused by an earlier check does not stamp
        // the request time.
        String blockedMessage = verifyFullscreenRequestInterval();
        if (!TextUtils.isEmpty(blockedMessage)) {
            return SdkTool.buildResult(false, false, blockedMessage);
        }
        // Whichever entry point is called, this shared flag picks the ad type; starting from
        // false, accepted requests go interstitial, native, interstitial and so on.
        if (consumeNextFullscreenUseNative()) {
            requestNativeAd(activity, nativeAdId, request.wuchu);
            return SdkTool.buildResult(true, false, "已接收轮播广告请求，本次展示大图文原生广告");
        }
        requestInterstitialAd(activity, adId, request.wuchu);
        return SdkTool.buildResult(true, false, "已接收轮播广告请求，本次展示插屏广告");
    }

    /**
     * Mirrors LoadInterstitialAds with the native ID read first from nativeAdId or adId, while the
     * interstitial used on the other turn is always the default interstitial ID. The shared
     * rotation flag, not this entry point, decides which of the two is shown.
     */
    public static String LoadNativeAds(final String data) {
        AppActivity activity = getHostActivity();
        AdStateRequest request = parseAdStateRequest(
                data,
                getDefaultNativeAdId(),
                KEY_NATIVE_AD_ID,
                KEY_AD_ID
        );
        // An ID equal to either interstitial constant is replaced by the default native ID, so
        // passing an interstitial ID here still loads a native ad.
        String adId = resolveNativeAdId(request);
        String interstitialAdId = getDefaultInterstitialAdId();
        if (activity == null) {
            return SdkTool.buildResult(false, false, "原生广告展示失败：当前页面不可用");
        }
        if (TextUtils.isEmpty(adId)) {
            String message = "原生广告展示失败：广告位ID为空";
            Log.w(TAG, message);
            return SdkTool.buildResult(false, false, message);
        }
        if (TextUtils.isEmpty(interstitialAdId)) {
            String message = "插屏广告展示失败：广告位ID为空";
            Log.w(TAG, message);
            return SdkTool.buildResult(false, false, message);
        }
        if (!SdkTool.sAdsInitialized) {
            return SdkTool.buildResult(false, false, "原生广告展示失败：广告SDK未初始化");
        }
        if (isFullscreenAdShowing()) {
            return SdkTool.buildResult(false, false, "全屏广告正在展示中，请稍后重试");
        }
        if (consumeFirstLoadInterstitialSkip()) {
            ensureNativePreloaded(activity, adId);
            ensureInterstitialPreloaded(activity, interstitialAdId);
            return SdkTool.buildResult(true, false, "首次调用仅预加载广告，本次不展示");
        }
        String blockMessage = getNativeRequestBlockMessage(request.wuchu);
        if (!TextUtils.isEmpty(blockMessage)) {
            Log.w(TAG, blockMessage);
            return SdkTool.buildResult(false, false, blockMessage);
        }
        String intervalBlockMessage = verifyFullscreenRequestInterval();
        if (!TextUtils.isEmpty(intervalBlockMessage)) {
            return SdkTool.buildResult(false, false, intervalBlockMessage);
        }
        if (consumeNextFullscreenUseNative()) {
            requestNativeAd(activity, adId, request.wuchu);
            return SdkTool.buildResult(true, false, "已接收轮播广告请求，本次展示大图文原生广告");
        }
        requestInterstitialAd(activity, interstitialAdId, request.wuchu);
        return SdkTool.buildResult(true, false, "已接收轮播广告请求，本次展示插屏广告");
    }

    /**
     * Reward requests skip the rotation, the first-call skip, the cooldown and the 2 s check; they
     * only need an activity, an ID, SDK initialisation and no fullscreen ad showing. The ad's
     * outcome reaches the game later through SdkTool.notifyRewardResult, not through this return
     * value.
     */
    public static String LoadRewardAds(String data) {
        final AppActivity activity = getHostActivity();
        AdStateRequest request = parseAdStateRequest(
                data,
                getDefaultRewardAdId(),
                KEY_REWARD_AD_ID,
                KEY_AD_ID
        );
        final String adId = request.adId;
        if (activity == null) {
            return SdkTool.buildResult(false, false, "激励广告展示失败：当前页面不可用");
        }
        if (TextUtils.isEmpty(adId)) {
            String message = "激励广告展示失败：广告位ID为空";
            Log.w(TAG, message);
            return SdkTool.buildResult(false, false, message);
        }
        if (!SdkTool.sAdsInitialized) {
            return SdkTool.buildResult(false, false, "激励广告展示失败：广告SDK未初始化");
        }
        if (isFullscreenAdShowing()) {
            return SdkTool.buildResult(false, false, "全屏广告正在展示中，请稍后重试");
        }
        requestRewardAdAsync(activity, adId);
        return SdkTool.buildResult(true, false, "已发起激励广告请求");
    }

    /**
     * With isShowBanner false the banner is hidden and destroyed on the UI thread, and success is
     * reported even when no activity is available. Otherwise the request passes the activity, ID,
     * SDK, fullscreen and banner close-cooldown checks before a load is posted.
     */
    public static String ShowBanner(String data) {
        final AppActivity activity = getHostActivity();
        final AdStateRequest request = parseAdStateRequest(data);
        if (!request.isShow) {
            if (activity != null && !SdkTool.isActivityUnavailable(activity)) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // releaseView true lets hideBannerAd start the 30 s banner cooldown when a
                        // loaded, non-wuchu banner is removed.
                        hideBannerAd(true, "横幅广告已关闭");
                    }
                });
            }
            return SdkTool.buildResult(true, false, "已隐藏Banner广告");
        }
        if (activity == null) {
            return SdkTool.buildResult(false, false, "Banner show failed: activity unavailable");
        }
        if (TextUtils.isEmpty(request.adId)) {
            String message = "Banner show failed: adId is empty";
            Log.w(TAG, message);
            return SdkTool.buildResult(false, false, message);
        }
        if (!SdkTool.sAdsInitialized) {
            return SdkTool.buildResult(false, false, "Banner show failed: ads SDK not initialized");
        }
        if (isFullscreenAdShowing()) {
            return SdkTool.buildResult(false, false, "Fullscreen ad is showing, skip banner to avoid overlap");
        }
        String bannerBlockMessage = getBannerRequestBlockMessage(request.wuchu);
        if (!TextUtils.isEmpty(bannerBlockMessage)) {
            Log.w(TAG, bannerBlockMessage);
            return SdkTool.buildResult(false, false, bannerBlockMessage);
        }
        requestBannerAd(activity, request);
        return SdkTool.buildResult(true, false, "Banner request accepted");
    }

    /**
     * Posts a request with wuchu false through the normal request path, so an interstitial that is
     * already loaded is shown rather than reloaded; none of the rotation, cooldown or 2 s gates
     * apply here.
     */
    public static void preloadInterstitialAd(final AppActivity activity, final String adId) {
        if (activity == null || SdkTool.isActivityUnavailable(activity) || TextUtils.isEmpty(adId)) {
            return;
        }
        activity.runOnUiThread(() -> requestInterstitialAd(activity, adId));
    }

    /**
     * Same as preloadInterstitialAd for the native slot: a cached ad still valid for adId is shown
     * instead of loaded.
     */
    public static void preloadNativeAd(final AppActivity activity, final String adId) {
        if (activity == null || SdkTool.isActivityUnavailable(activity) || TextUtils.isEmpty(adId)) {
            return;
        }
        activity.runOnUiThread(() -> requestNativeAd(activity, adId));
    }

    /**
     * Behaves like ShowBanner but reports the early rejections with an empty message.
     */
    private static String showBannerCompat(String data) {
        AppActivity activity = getHostActivity();
        AdStateRequest request = parseAdStateRequest(data);
        if (!request.isShow) {
            if (activity != null && !SdkTool.isActivityUnavailable(activity)) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideBannerAd(true, "横幅广告已关闭");
                    }
                });
            }
            return SdkTool.buildResult(true, false, "");
        }
        if (activity == null) {
            return SdkTool.buildResult(false, false, "");
        }
        if (TextUtils.isEmpty(request.adId)) {
            return SdkTool.buildResult(false, false, "");
        }
        if (!SdkTool.sAdsInitialized) {
            return SdkTool.buildResult(false, false, "");
        }
        if (isFullscreenAdShowing()) {
            return SdkTool.buildResult(false, false, "Fullscreen ad is showing, skip banner to avoid overlap");
        }
        String bannerBlockMessage = getBannerRequestBlockMessage(request.wuchu);
        if (!TextUtils.isEmpty(bannerBlockMessage)) {
            Log.w(TAG, bannerBlockMessage);
            return SdkTool.buildResult(false, false, bannerBlockMessage);
        }
        requestBannerAd(activity, request);
        return SdkTool.buildResult(true, false, "Banner request accepted");
    }

    /**
     * Returns the activity AppActivity currently exposes, or logs and returns null; each caller in
     * this class checks the result for null.
     */
    private static AppActivity getHostActivity() {
        AppActivity activity = AppActivity.getCurrentActivity();
        if (activity == null) {
            Log.w(TAG, "当前未获取到游戏页面");
        }
        return activity;
    }

    /**
     * Builds an unattached banner view with the fixed size and a 60 s SDK refresh; the listener,
     * not loadBannerAd, clears sBannerLoading and sets sBannerLoaded.
     */
    private static BannerView buildBannerView(Activity activity, String adId) {
        final BannerView bannerView = new BannerView(activity);
        bannerView.setAdId(adId);
        bannerView.setBannerAdSize(BannerAdSize.BANNER_SIZE_360_57);
        bannerView.setBannerRefresh(BANNER_REFRESH_SECONDS);
        bannerView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                sBannerLoading = false;
                sBannerLoaded = true;
                Log.i(TAG, "横幅广告加载成功：" + adId);
            }

            @Override
            public void onAdFailed(int errorCode) {
                sBannerLoading = false;
                sBannerLoaded = false;
                Log.w(TAG, "横幅广告加载失败：" + adId + "，错误码=" + errorCode);
            }

            @Override
            public void onAdClosed() {
                Log.i(TAG, "Banner closed");
                // A close counts toward the 30 s banner cooldown only when an ad had loaded and
                // the banner request was not wuchu.
                if (shouldRecordBannerClose()) {
                    recordBannerCloseTime();
                }
            }

            @Override
            public void onAdClicked() {
                Log.i(TAG, "Banner clicked");
            }

            @Override
            public void onAdOpened() {
                Log.i(TAG, "Banner opened");
            }
        });
        return bannerView;
    }

    /**
     * Creates an interstitial whose listener ties each callback to this exact instance, so load
     * and failure results for an instance that has since been replaced are dropped.
     */
    private static InterstitialAd buildInterstitialAd(Activity activity, final String adId) {
        final InterstitialAd interstitialAd = new InterstitialAd(activity);
        interstitialAd.setAdId(adId);
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // A late onAdLoaded from a replaced instance is ignored; otherwise loading ends
                // and the failure count restarts at 0.
                synchronized (sInterstitialLock) {
                    if (sInterstitialAd != interstitialAd) {
                        return;
                    }
                    sInterstitialLoading = false;
                    sInterstitialFailCount = 0;
                }
                Log.i(TAG, "插屏广告加载成功，等待下次直接展示");
            }

            @Override
            public void onAdFailed(int errorCode) {
                String message = "插屏广告加载失败，错误码：" + errorCode;
                Log.w(TAG, message);
                recordInterstitialFailure(message, interstitialAd);
                // restoreBannerAfterFullscreenAd does nothing unless a banner restore is pending,
                // so calling it after a load failure is harmless.
                restoreBannerAfterFullscreenAd("插屏广告失败，准备恢复横幅广告");
            }

            @Override
            public void onAdClosed() {
                Log.i(TAG, "插屏广告已关闭");
                // Must run before preloadNextInterstitial, which clears sInterstitialShowing;
                // after that shouldRecordInterstitialClose would return false and the cooldown
                // would not start.
                if (shouldRecordInterstitialClose(interstitialAd)) {
                    recordNativeInterstitialCloseTime();
                }
                preloadNextInterstitial(interstitialAd, adId);
                restoreBannerAfterFullscreenAd("插屏广告已关闭，准备恢复横幅广告");
            }

            @Override
            public void onAdClicked() {
                Log.i(TAG, "插屏广告已点击");
            }

            @Override
            public void onAdOpened() {
                Log.i(TAG, "插屏广告已打开");
            }
        });
        return interstitialAd;
    }

    /**
     * Wraps adId in a bottom-positioned, non-wuchu request.
     */
    private static void requestBannerAd(AppActivity activity, String adId) {
        requestBannerAd(activity, buildBannerRequest(adId, BANNER_POSITION_BOTTOM, false));
    }

    /**
     * Runs on the UI thread: prepareBannerAction decides and attaches the view, and loadBannerAd
     * issues the request only when the action asks for it. An exception while preparing is logged
     * and the request dropped; banners keep no failure counter.
     */
    private static void requestBannerAd(final AppActivity activity, final AdStateRequest request) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (SdkTool.isActivityUnavailable(activity)) {
                    Log.w(TAG, "Banner request failed: activity unavailable");
                    return;
                }
                BannerView bannerView;
                boolean shouldLoad;
                String message;
                try {
                    BannerRequestAction action = prepareBannerAction(activity, request);
                    bannerView = action.bannerView;
                    shouldLoad = action.shouldLoad;
                    message = action.message;
                } catch (Exception e) {
                    Log.w(TAG, "Banner request error", e);
                    return;
                }
                if (TextUtils.isEmpty(message)) {
                    return;
                }
                if (!shouldLoad) {
                    Log.i(TAG, message);
                    return;
                }
                // request.adId is used only for the log line; the view already carries its ID from
                // buildBannerView.
                loadBannerAd(bannerView, request.adId, message);
            }
        });
    }

    private static void requestInterstitialAd(final AppActivity activity, final String adId) {
        requestInterstitialAd(activity, adId, false);
    }

    /**
     * Posts the interstitial decision to the UI thread: prepareInterstitialAction picks show, load
     * or nothing under the lock, and the SDK call runs after the lock is released. An exception
     * while preparing counts as a failure of the current instance.
     */
    private static void requestInterstitialAd(final AppActivity activity,
                                              final String adId,
                                              final boolean wuchu) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (SdkTool.isActivityUnavailable(activity)) {
                    Log.w(TAG, "插屏广告展示失败：当前页面不可用");
                    return;
                }
                InterstitialAd interstitialAd;
                boolean shouldShow;
                boolean shouldLoad;
                String message;
                try {
                    InterstitialRequestAction action =
                            prepareInterstitialAction(activity, adId, wuchu);
                    interstitialAd = action.interstitialAd;
                    shouldShow = action.shouldShow;
                    shouldLoad = action.shouldLoad;
                    message = action.message;
                } catch (Exception e) {
                    Log.w(TAG, "插屏广告请求异常", e);
                    recordInterstitialFailure("插屏广告请求异常：" + e.getMessage());
                    return;
                }
                if (TextUtils.isEmpty(message)) {
                    return;
                }
                // Showing takes priority; prepareInterstitialAction never sets shouldShow and
                // shouldLoad together, so a show attempt does not also load.
                if (shouldShow) {
                    Log.i(TAG, message);
                    showInterstitialAd(activity, interstitialAd);
                    return;
                }
                if (shouldLoad) {
                    loadInterstitialAd(interstitialAd, adId, message);
                    return;
                }
                Log.i(TAG, message);
            }
        });
    }

    private static void requestNativeAd(final AppActivity activity, final String adId) {
        requestNativeAd(activity, adId, false);
    }

    /**
     * Native counterpart of requestInterstitialAd; when a load is needed, the token from
     * prepareNativeAction goes to loadNativeAd so the result can be matched to this request.
     */
    private static void requestNativeAd(final AppActivity activity,
                                        final String adId,
                                        final boolean wuchu) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (SdkTool.isActivityUnavailable(activity)) {
                    Log.w(TAG, "原生广告展示失败：当前页面不可用");
                    return;
                }
                NativeAd nativeAd;
                boolean shouldShow;
                boolean shouldLoad;
                long loadToken;
                String message;
                try {
                    NativeRequestAction action = prepareNativeAction(adId, wuchu);
                    nativeAd = action.nativeAd;
                    shouldShow = action.shouldShow;
                    shouldLoad = action.shouldLoad;
                    loadToken = action.loadToken;
                    message = action.message;
                } catch (Exception e) {
                    Log.w(TAG, "原生广告请求异常", e);
                    recordNativeFailure("原生广告请求异常：" + e.getMessage());
                    return;
                }
                if (TextUtils.isEmpty(message)) {
                    return;
                }
                if (shouldShow) {
                    Log.i(TAG, message);
                    showNativeAd(activity, nativeAd);
                    return;
                }
                if (shouldLoad) {
                    loadNativeAd(activity, adId, loadToken, message);
                    return;
                }
                Log.i(TAG, message);
            }
        });
    }

    /**
     * Shows a loaded interstitial only when no reward or native ad is showing, the instance is
     * still current and it is not already showing. sInterstitialShowing is set under the lock
     * before show, so a second request arriving meanwhile is refused.
     */
    private static void showInterstitialAd(Activity activity, final InterstitialAd interstitialAd) {
        if (interstitialAd == null || !interstitialAd.isLoaded()) {
            Log.w(TAG, "插屏广告未完成加载，暂不展示");
            return;
        }
        if (isRewardAdShowing() || isNativeAdShowing()) {
            Log.w(TAG, "当前有其他全屏广告在展示，取消插屏广告展示");
            return;
        }
        synchronized (sInterstitialLock) {
            if (sInterstitialAd != interstitialAd) {
                Log.w(TAG, "当前插屏广告实例已失效，取消展示");
                return;
            }
            if (sInterstitialShowing) {
                Log.w(TAG, "插屏广告正在展示中，忽略重复展示请求");
                return;
            }
            sInterstitialShowing = true;
        }
        try {
            // The banner is detached before show so it is not visible with the interstitial; the
            // catch block restores it if show throws.
            hideBannerForFullscreenAd("插屏广告即将展示，先临时隐藏横幅广告");
            interstitialAd.show(activity);
        } catch (Exception e) {
            // Clears the showing flag only for the still-current instance, then counts the failure
            // against whatever instance is current, since no target is passed.
            synchronized (sInterstitialLock) {
                if (sInterstitialAd == interstitialAd) {
                    sInterstitialShowing = false;
                }
            }
            recordInterstitialFailure("插屏广告展示异常：" + e.getMessage());
            Log.w(TAG, "插屏广告展示异常", e);
            restoreBannerAfterFullscreenAd("插屏广告展示异常，准备恢复横幅广告");
        }
    }

    /**
     * Starts an SDK load; success or failure arrives through the listener set in
     * buildInterstitialAd, while an exception thrown here is counted as a failure at once.
     */
    private static void loadInterstitialAd(InterstitialAd interstitialAd, String adId, String reason) {
        if (interstitialAd == null) {
            Log.w(TAG, "插屏广告实例为空，无法加载");
            return;
        }
        try {
            Log.i(TAG, reason + "，广告位ID=" + adId);
            interstitialAd.loadAd(new AdParam.Builder().build());
        } catch (Exception e) {
            recordInterstitialFailure("插屏广告加载异常：" + e.getMessage());
            Log.w(TAG, "插屏广告加载异常", e);
        }
    }

    /**
     * Builds a new NativeAdLoader for every load; each callback keeps loadToken and adId so a
     * result that arrives after a newer request or a reset is discarded.
     */
    private static void loadNativeAd(Activity activity,
                                     final String adId,
                                     final long loadToken,
                                     String reason) {
        try {
            Log.i(TAG, reason + "，广告位ID=" + adId);
            NativeAdLoader.Builder builder = new NativeAdLoader.Builder(activity, adId);
            builder.setNativeAdLoadedListener(new NativeAd.NativeAdLoadedListener() {
                @Override
                public void onNativeAdLoaded(NativeAd ad) {
                    synchronized (sNativeLock) {
                        // A result that is stale by token or by ad ID is destroyed at once instead
                        // of being cached.
                        if (loadToken != sNativeLoadToken || !TextUtils.equals(sNativeAdId, adId)) {
                            if (ad != null) {
                                ad.destroy();
                            }
                            return;
                        }
                        // Any previously cached ad is destroyed before the new one replaces it;
                        // the create time restarts here, so the one-hour expiry counts from load
                        // success.
                        releaseNativeAdLocked();
                        sNativeAd = ad;
                        sNativeLoading = false;
                        sNativeFailCount = 0;
                        sNativeCreateTimeMs = SystemClock.elapsedRealtime();
                    }
                    Log.i(TAG, "原生广告加载成功，等待下次直接展示");
                }
            }).setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    Log.i(TAG, "原生广告素材加载流程完成");
                }

                @Override
                public void onAdFailed(int errorCode) {
                    String message = "原生广告加载失败，错误码：" + errorCode;
                    Log.w(TAG, message);
                    recordNativeFailure(message, loadToken);
                    restoreBannerAfterFullscreenAd("原生广告加载失败，准备恢复横幅广告");
                }
            });
            // Video creatives start muted and several images may be requested for the template.
            NativeAdConfiguration adConfiguration = new NativeAdConfiguration.Builder()
                    .setChoicesPosition(2)
                    .setVideoConfiguration(new VideoConfiguration.Builder()
                            .setStartMuted(true)
                            .build())
                    .setRequestMultiImages(true)
                    .build();
            builder.setNativeAdOptions(adConfiguration).build().loadAd(new AdParam.Builder().build());
        } catch (Exception e) {
            recordNativeFailure("原生广告加载异常：" + e.getMessage(), loadToken);
            Log.w(TAG, "原生广告加载异常", e);
        }
    }

    /**
     * Shows the cached native ad as an overlay card on the content root under the same rules as
     * interstitials: no other fullscreen ad, still the current instance, not already showing.
     * There is no SDK close callback here; dismissNativeAd, triggered from the card's close button
     * or the dislike listener, ends the showing state.
     */
    private static void showNativeAd(final AppActivity activity, NativeAd nativeAd) {
        if (nativeAd == null) {
            Log.w(TAG, "原生广告未完成加载，暂不展示");
            return;
        }
        if (isRewardAdShowing() || isInterstitialAdShowing()) {
            Log.w(TAG, "当前有其他全屏广告在展示，取消原生广告展示");
            return;
        }
        synchronized (sNativeLock) {
            if (sNativeAd != nativeAd) {
                Log.w(TAG, "当前原生广告实例已失效，取消展示");
                return;
            }
            if (sNativeShowing) {
                Log.w(TAG, "原生广告正在展示中，忽略重复展示请求");
                return;
            }
            sNativeShowing = true;
        }
        try {
            hideBannerForFullscreenAd("原生广告即将展示，先临时隐藏横幅广告");
            attachNativeToRoot(activity, nativeAd);
            Log.i(TAG, "原生广告已展示");
        } catch (Exception e) {
            synchronized (sNativeLock) {
                if (sNativeAd == nativeAd) {
                    sNativeShowing = false;
                }
            }
            recordNativeFailure("原生广告展示异常：" + e.getMessage());
            Log.w(TAG, "原生广告展示异常", e);
            // On failure the partly built card is removed from the root before the banner is
            // restored.
            removeNativeContainer(activity);
            restoreBannerAfterFullscreenAd("原生广告展示异常，准备恢复横幅广告");
        }
    }

    /**
     * Detaches and destroys the banner view, then resets the banner fields and any pending restore
     * in finally, so a failing destroy still leaves them cleared. sLastBannerLoadTimeMs and the
     * banner close time are kept.
     */
    private static void destroyBannerView() {
        if (sBannerView == null) {
            return;
        }
        try {
            detachBannerFromParent(sBannerView);
            sBannerView.destroy();
            Log.i(TAG, "已销毁横幅广告视图");
        } catch (Exception e) {
            Log.w(TAG, "销毁横幅广告视图失败", e);
        } finally {
            sBannerView = null;
            sBannerAdId = null;
            sBannerPosition = BANNER_POSITION_BOTTOM;
            synchronized (sBannerLock) {
                sBannerWuchu = false;
            }
            sBannerLoading = false;
            sBannerLoaded = false;
            resetBannerRestoreState();
        }
    }

    /**
     * Re-attaches at the last stored position; used when restoring a banner that was hidden for a
     * fullscreen ad.
     */
    private static void attachBannerToRoot(Activity activity, BannerView bannerView) {
        attachBannerToRoot(activity, bannerView, sBannerPosition);
    }

    /**
     * Wraps the banner in a tagged FrameLayout pinned to the top or bottom centre of the content
     * root, removing any old tagged container first so one banner slot exists. At density 2.0, 360
     * x 57 dp becomes 720 x 114 px, and with scale 1.0 the container is also 720 x 114 px. It
     * throws when the content root is missing; the request path catches this.
     */
    private static void attachBannerToRoot(Activity activity, BannerView bannerView, String position) {
        // A View can have only one parent, so it is taken out of any earlier container before
        // being added to the new one.
        detachBannerFromParent(bannerView);
        FrameLayout root = activity.findViewById(android.R.id.content);
        if (root == null) {
            throw new IllegalStateException("未找到页面根布局");
        }
        View oldContainer = root.findViewWithTag(BANNER_CONTAINER_TAG);
        if (oldContainer instanceof ViewGroup) {
            root.removeView(oldContainer);
        }

        int bannerWidth = dpToPx(activity, BANNER_WIDTH_DP);
        int bannerHeight = dpToPx(activity, BANNER_HEIGHT_DP);
        int scaledWidth = Math.max(1, Math.round(bannerWidth * BANNER_SCALE_FACTOR));
        int scaledHeight = Math.max(1, Math.round(bannerHeight * BANNER_SCALE_FACTOR));

        FrameLayout container = new FrameLayout(activity);
        container.setTag(BANNER_CONTAINER_TAG);

        FrameLayout.LayoutParams bannerParams = new FrameLayout.LayoutParams(bannerWidth, bannerHeight);
        bannerParams.gravity = Gravity.CENTER;
        // Pivoting at the centre keeps the banner centred in its container whatever scale is
        // applied.
        bannerView.setPivotX(bannerWidth / 2f);
        bannerView.setPivotY(bannerHeight / 2f);
        bannerView.setScaleX(BANNER_SCALE_FACTOR);
        bannerView.setScaleY(BANNER_SCALE_FACTOR);
        container.addView(bannerView, bannerParams);

        FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(scaledWidth, scaledHeight);
        // Any position other than top anchors the banner at the bottom.
        containerParams.gravity = TextUtils.equals(BANNER_POSITION_TOP, position) ? Gravity.TOP | Gravity.CENTER_HORIZONTAL
                : Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        root.addView(container, containerParams);
    }

    /**
     * Removes the banner from its parent and, when that parent is the tagged banner container,
     * removes the emptied container from the root as well; the view itself is not destroyed.
     */
    private static void detachBannerFromParent(BannerView bannerView) {
        if (bannerView == null) {
            return;
        }
        ViewGroup parent = (ViewGroup) bannerView.getParent();
        if (parent == null) {
            return;
        }
        parent.removeView(bannerView);
        if (BANNER_CONTAINER_TAG.equals(parent.getTag()) && parent.getParent() instanceof ViewGroup) {
            ((ViewGroup) parent.getParent()).removeView(parent);
        }
    }

    /**
     * Builds the native card: a white, clickable, tagged container holding the SDK template view
     * and an x close button at top-end, centred on the root with 16 dp margins. Example at density
     * 2.0 on a 1080 px wide screen: margins are 32 px, the space left is 1080 - 64 = 1016 px, the
     * limit is 720 px, so the card is 720 px wide.
     */
    private static void attachNativeToRoot(final Activity activity, final NativeAd nativeAd) {
        FrameLayout root = activity.findViewById(android.R.id.content);
        if (root == null) {
            throw new IllegalStateException("未找到页面根布局");
        }
        removeNativeContainer(activity);

        FrameLayout container = new FrameLayout(activity);
        container.setTag(NATIVE_CONTAINER_TAG);
        container.setBackgroundColor(Color.WHITE);
        // As a clickable view, the container consumes taps on the card that no child handles, so
        // they do not pass through to the views beneath.
        container.setClickable(true);
        container.setClipChildren(false);
        container.setClipToPadding(false);

        // A null template is turned into an exception so the catch block in showNativeAd undoes
        // the showing state and removes the card.
        View nativeView = createNativeContentView(nativeAd, container);
        if (nativeView == null) {
            throw new IllegalStateException("原生广告模板创建失败");
        }
        FrameLayout.LayoutParams nativeParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        container.addView(nativeView, nativeParams);
        container.setScaleX(NATIVE_SCALE_FACTOR);
        container.setScaleY(NATIVE_SCALE_FACTOR);

        FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        int marginPx = dpToPx(activity, NATIVE_CARD_MARGIN_DP);
        containerParams.leftMargin = marginPx;
        containerParams.topMargin = marginPx;
        containerParams.rightMargin = marginPx;
        containerParams.bottomMargin = marginPx;
        containerParams.gravity = Gravity.CENTER;
        // Clamped to at least 1 px so margins wider than half the screen cannot produce a zero or
        // negative width.
        int screenWidth = Math.max(
                1,
                activity.getResources().getDisplayMetrics().widthPixels - marginPx * 2
        );
        int maxWidth = dpToPx(activity, NATIVE_CARD_MAX_WIDTH_DP);
        containerParams.width = Math.min(maxWidth, screenWidth);

        // Button size and margin go through scaleNativeOverlayPx: 32 dp and 8 dp become 64 px and
        // 16 px at density 2.0.
        TextView closeView = buildNativeCloseView(activity);
        FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(
                scaleNativeOverlayPx(activity, NATIVE_CLOSE_HOT_SIZE_DP),
                scaleNativeOverlayPx(activity, NATIVE_CLOSE_HOT_SIZE_DP)
        );
        int closeMarginPx = scaleNativeOverlayPx(activity, NATIVE_CLOSE_MARGIN_DP);
        closeParams.gravity = Gravity.TOP | Gravity.END;
        closeParams.topMargin = closeMarginPx;
        closeParams.rightMargin = closeMarginPx;
        container.addView(closeView, closeParams);
        // The dislike callback and the close button share dismissNativeAd; its sNativeShowing
        // check makes a second dismissal a no-op.
        nativeAd.setDislikeAdListener(new DislikeAdListener() {
            @Override
            public void onAdDisliked() {
                dismissNativeAd(activity, "用户关闭原生广告", true);
            }
        });
        root.addView(container, containerParams);
    }

    private static View createNativeContentView(NativeAd nativeAd, ViewGroup container) {
        Log.i(TAG, "原生广告素材类型=" + nativeAd.getCreativeType()
                + "，交互类型=" + nativeAd.getInteractionType());
        return NativeViewFactory.createMediumAdView(nativeAd, container);
    }

    /**
     * Mostly opaque white rounded rectangle behind the close x, with a corner radius of 8 dp and a
     * 1 dp white stroke.
     */
    private static GradientDrawable buildNativeCloseBackground(Activity activity) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(0xE6FFFFFF);
        drawable.setCornerRadius(scaleNativeOverlayPx(activity, NATIVE_CLOSE_MARGIN_DP));
        drawable.setStroke(
                scaleNativeOverlayPx(activity, 1),
                Color.WHITE
        );
        return drawable;
    }

    /**
     * Removes the tagged native card if present; a null activity or missing root is ignored, so it
     * can be called whether or not a card was attached.
     */
    private static void removeNativeContainer(Activity activity) {
        if (activity == null) {
            return;
        }
        FrameLayout root = activity.findViewById(android.R.id.content);
        if (root == null) {
            return;
        }
        View oldContainer = root.findViewWithTag(NATIVE_CONTAINER_TAG);
        if (oldContainer != null) {
            root.removeView(oldContainer);
        }
    }

    private static TextView buildNativeCloseView(final Activity activity) {
        TextView closeView = new TextView(activity);
        closeView.setText("x");
        closeView.setTextColor(Color.BLACK);
        closeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        closeView.setGravity(Gravity.CENTER);
        closeView.setBackground(buildNativeCloseBackground(activity));
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissNativeAd(activity, "用户关闭原生广告", true);
            }
        });
        return closeView;
    }

    /**
     * Ends the native showing state in place of an SDK close callback. It returns at once unless a
     * native ad is showing; otherwise it releases the ad and clears loading, fail count and create
     * time under the lock. It then removes the card, starts the shared cooldown unless the request
     * was wuchu, restores the banner, and requests a new native ad for the same ID when
     * preloadNext is set.
     */
    private static void dismissNativeAd(Activity activity, String reason, boolean preloadNext) {
        String adId;
        boolean recordCloseTime;
        synchronized (sNativeLock) {
            if (!sNativeShowing) {
                return;
            }
            // Read before sNativeWuchu is cleared below; reading it afterwards would always start
            // the cooldown.
            recordCloseTime = !sNativeWuchu;
            sNativeShowing = false;
            sNativeLoading = false;
            sNativeFailCount = 0;
            sNativeCreateTimeMs = 0L;
            adId = sNativeAdId;
            sNativeWuchu = false;
            releaseNativeAdLocked();
        }
        removeNativeContainer(activity);
        if (recordCloseTime) {
            recordNativeInterstitialCloseTime();
        }
        if (!TextUtils.isEmpty(reason)) {
            Log.i(TAG, reason);
        }
        restoreBannerAfterFullscreenAd("原生广告已关闭，准备恢复横幅广告");
        if (preloadNext
                && activity instanceof AppActivity
                && !TextUtils.isEmpty(adId)
                && !SdkTool.isActivityUnavailable(activity)) {
            // The cached ad was just released and the ID kept, so prepareNativeAction takes its
            // reuse branch and starts a fresh load.
            requestNativeAd((AppActivity) activity, adId);
        }
    }

    /**
     * The caller must hold sNativeLock. The field is cleared in finally, so a destroy that throws
     * still leaves no ad cached.
     */
    private static void releaseNativeAdLocked() {
        if (sNativeAd == null) {
            return;
        }
        try {
            sNativeAd.destroy();
        } catch (Exception e) {
            Log.w(TAG, "销毁原生广告实例失败", e);
        } finally {
            sNativeAd = null;
        }
    }

    /**
     * Rounds dp times density to whole pixels: 57 dp at density 2.75 is 156.75, which rounds to
     * 157 px.
     */
    private static int dpToPx(Activity activity, int dp) {
        float density = activity.getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    /**
     * Divides out NATIVE_SCALE_FACTOR so overlay sizes keep their dp size on a scaled card, with a
     * floor of 1 px; at factor 1.0 it equals dpToPx, e.g. 1 dp at density 0.75 gives 1 px.
     */
    private static int scaleNativeOverlayPx(Activity activity, int dp) {
        return Math.max(1, Math.round(dpToPx(activity, dp) / NATIVE_SCALE_FACTOR));
    }

    // 插屏与原生广告交替展示
    private static boolean consumeNextFullscreenUseNative() {
        // Returns the current flag and inverts it in one locked step, so two concurrent callers
        // get different ad types.
        synchronized (sFullscreenSequenceLock) {
            boolean nextUseNative = sNextFullscreenUseNative;
            sNextFullscreenUseNative = !sNextFullscreenUseNative;
            return nextUseNative;
        }
    }

    /**
     * Forces the type that the next request reaching the rotation will serve.
     */
    private static void setNextFullscreenUseNative(boolean useNative) {
        synchronized (sFullscreenSequenceLock) {
            sNextFullscreenUseNative = useNative;
        }
    }

    /**
     * Returns true exactly once, until resetFullscreenSequenceState clears the flag again.
     */
    private static boolean consumeFirstLoadInterstitialSkip() {
        synchronized (sFullscreenSequenceLock) {
            if (sHasSkippedFirstLoadInterstitialRequest) {
                return false;
            }
            sHasSkippedFirstLoadInterstitialRequest = true;
            return true;
        }
    }

    /**
     * wuchu requests bypass the shared 30 s close cooldown; other requests get a message while it
     * is still running.
     */
    private static String getInterstitialRequestBlockMessage(boolean wuchu) {
        if (wuchu) {
            return null;
        }
        return getNativeInterstitialRequestBlockMessage();
    }

    private static String getNativeRequestBlockMessage(boolean wuchu) {
        if (wuchu) {
            return null;
        }
        return getNativeInterstitialRequestBlockMessage();
    }

    /**
     * Interstitial and native share one close timestamp, so closing either blocks both. Example: a
     * close 12 s ago leaves 18 000 ms, reported as 18 s.
     */
    private static String getNativeInterstitialRequestBlockMessage() {
        long closeTimeMs;
        synchronized (sNativeInterstitialCooldownLock) {
            closeTimeMs = sNativeInterstitialLastCloseTimeMs;
        }
        long remainingMs = getRemainingCooldownMs(closeTimeMs);
        if (remainingMs <= 0) {
            return null;
        }
        return buildCloseCooldownMessage("插屏/原生", remainingMs);
    }

    private static void recordNativeInterstitialCloseTime() {
        synchronized (sNativeInterstitialCooldownLock) {
            sNativeInterstitialLastCloseTimeMs = System.currentTimeMillis();
        }
    }

    /**
     * Accepts a request once at least 2 s of elapsedRealtime have passed since the last accepted
     * one and makes now the new reference; a refused call leaves the reference unchanged. Example:
     * last accepted at 10 000 ms, a call at 11 500 ms is refused and one at 12 000 ms is accepted.
     */
    private static String verifyFullscreenRequestInterval() {
        long nowMs = SystemClock.elapsedRealtime();
        synchronized (sFullscreenSequenceLock) {
            long intervalMs = nowMs - sLastFullscreenRequestTimeMs;
            if (intervalMs > 0L && intervalMs < REQUEST_INTERVAL_MS) {
                return "全屏广告调用过于频繁，请2秒后重试";
            }
            sLastFullscreenRequestTimeMs = nowMs;
            return null;
        }
    }

    /**
     * Runs the reward flow on the UI thread: reuse or rebuild the RewardAd for adId, show it at
     * once when already loaded, otherwise load it and show from onRewardedLoaded. Each refusal or
     * failure on this path is reported through SdkTool.notifyRewardResult with false.
     */
    private static void requestRewardAdAsync(final AppActivity activity, final String adId) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (SdkTool.isActivityUnavailable(activity)) {
                    SdkTool.notifyRewardResult(false, "激励广告展示失败：当前页面不可用");
                    return;
                }
                RewardAd rewardAd;
                try {
                    synchronized (sRewardLock) {
                        if (sRewardShowing) {
                            SdkTool.notifyRewardResult(false, "激励广告正在展示中，请稍后重试");
                            return;
                        }
                        // A new RewardAd is built when none exists or the ad ID changed;
                        // resetRewardStateLocked clears the old reference without calling any
                        // method on it.
                        if (sRewardAd == null || !TextUtils.equals(sRewardAdId, adId)) {
                            resetRewardStateLocked("激励广告实例无效，准备重建");
                            sRewardAd = new RewardAd(activity, adId);
                            sRewardAdId = adId;
                        }
                        rewardAd = sRewardAd;
                        if (rewardAd.isLoaded()) {
                            Log.i(TAG, "命中已缓存的激励广告，直接展示");
                            // Called while sRewardLock is held; the synchronized blocks inside
                            // showRewardAdAsync still enter because Java monitors are reentrant.
                            showRewardAdAsync(activity, rewardAd);
                            return;
                        }
                        if (sRewardLoading) {
                            SdkTool.notifyRewardResult(false, "激励广告正在加载中，请稍后重试");
                            return;
                        }
                        // Set under the lock before loadAd runs outside it, so a second request
                        // during the load is refused instead of starting another load.
                        sRewardLoading = true;
                    }
                } catch (Exception e) {
                    Log.w(TAG, "激励广告请求异常", e);
                    synchronized (sRewardLock) {
                        sRewardLoading = false;
                        sRewardShowing = false;
                    }
                    SdkTool.notifyRewardResult(false, "激励广告请求异常：" + e.getMessage());
                    return;
                }
                try {
                    Log.i(TAG, "开始加载激励广告，广告位ID=" + adId);
                    rewardAd.loadAd(
                            new AdParam.Builder().build(),
                            new RewardAdLoadListener() {
                                @Override
                                public void onRewardedLoaded() {
                                    synchronized (sRewardLock) {
                                        // Only the still-current instance clears the flag; a
                                        // callback from a replaced RewardAd leaves the new
                                        // instance's state alone.
                                        if (sRewardAd == rewardAd) {
                                            sRewardLoading = false;
                                        }
                                    }
                                    Log.i(TAG, "激励广告加载成功，准备展示");
                                    showRewardAdAsync(activity, rewardAd);
                                }

                                @Override
                                public void onRewardAdFailedToLoad(int errorCode) {
                                    synchronized (sRewardLock) {
                                        if (sRewardAd == rewardAd) {
                                            sRewardLoading = false;
                                        }
                                    }
                                    SdkTool.notifyRewardResult(false, "激励广告加载失败，错误码：" + errorCode);
                                }
                            }
                    );
                } catch (Exception e) {
                    synchronized (sRewardLock) {
                        if (sRewardAd == rewardAd) {
                            sRewardLoading = false;
                            sRewardShowing = false;
                        }
                    }
                    Log.w(TAG, "激励广告加载异常", e);
                    SdkTool.notifyRewardResult(false, "激励广告加载异常：" + e.getMessage());
                }
            }
        });
    }

    /**
     * Shows a loaded reward ad when no interstitial or native ad is showing and the instance is
     * current and not already showing. The listener pauses game audio on open; on close or show
     * failure it resumes audio, restores the banner and reports the result. A reward counts only
     * if onRewarded fired before the close.
     */
    private static void showRewardAdAsync(final AppActivity activity, final RewardAd rewardAd) {
        if (rewardAd == null || !rewardAd.isLoaded()) {
            SdkTool.notifyRewardResult(false, "激励广告未完成加载，暂不展示");
            return;
        }
        if (isInterstitialAdShowing() || isNativeAdShowing()) {
            SdkTool.notifyRewardResult(false, "当前有其他全屏广告在展示，取消激励广告展示");
            return;
        }
        synchronized (sRewardLock) {
            if (sRewardAd != rewardAd) {
                SdkTool.notifyRewardResult(false, "当前激励广告实例已失效，取消展示");
                return;
            }
            if (sRewardShowing) {
                SdkTool.notifyRewardResult(false, "激励广告正在展示中，忽略重复展示请求");
                return;
            }
            sRewardShowing = true;
        }
        try {
            hideBannerForFullscreenAd("激励广告即将展示，先临时隐藏横幅广告");
            rewardAd.show(activity, new RewardAdStatusListener() {
                private String rewardMessage = "激励广告已关闭，未获得奖励";
                private boolean hasRewarded;

                @Override
                public void onRewardAdOpened() {
                    Log.i(TAG, "激励广告已打开");
                    notifyGameAudioState(true);
                }

                @Override
                public void onRewarded(Reward reward) {
                    hasRewarded = true;
                    // A null reward or a non-positive amount gives the message without a count;
                    // hasRewarded is set either way.
                    int rewardAmount = reward == null ? 0 : reward.getAmount();
                    if (rewardAmount > 0) {
                        rewardMessage = "激励广告奖励发放成功，奖励数量：" + rewardAmount;
                    } else {
                        rewardMessage = "激励广告奖励发放成功";
                    }
                    Log.i(TAG, rewardMessage);
                }

                @Override
                public void onRewardAdClosed() {
                    // As elsewhere, only the current instance's flags are cleared; audio resumes
                    // and the banner is restored before the game receives the result.
                    synchronized (sRewardLock) {
                        if (sRewardAd == rewardAd) {
                            sRewardShowing = false;
                            sRewardLoading = false;
                        }
                    }
                    notifyGameAudioState(false);
                    restoreBannerAfterFullscreenAd("激励广告已关闭，准备恢复横幅广告");
                    if (hasRewarded) {
                        SdkTool.notifyRewardResult(true, rewardMessage);
                        return;
                    }
                    SdkTool.notifyRewardResult(false, rewardMessage);
                }

                @Override
                public void onRewardAdFailedToShow(int errorCode) {
                    synchronized (sRewardLock) {
                        if (sRewardAd == rewardAd) {
                            sRewardShowing = false;
                            sRewardLoading = false;
                        }
                    }
                    notifyGameAudioState(false);
                    restoreBannerAfterFullscreenAd("激励广告展示失败，准备恢复横幅广告");
                    SdkTool.notifyRewardResult(false, "激励广告展示失败，错误码：" + errorCode);
                }
            });
        } catch (Exception e) {
            synchronized (sRewardLock) {
                if (sRewardAd == rewardAd) {
                    sRewardShowing = false;
                    sRewardLoading = false;
                }
            }
            notifyGameAudioState(false);
            Log.w(TAG, "激励广告展示异常", e);
            restoreBannerAfterFullscreenAd("激励广告展示异常，准备恢复横幅广告");
            SdkTool.notifyRewardResult(false, "激励广告展示异常：" + e.getMessage());
        }
    }

    /**
     * true pauses all Cocos audio and false resumes it.
     */
    private static void notifyGameAudioState(boolean mute) {
        runJsOnGameThread(mute ? "cc.audioEngine.pauseAll();" : "cc.audioEngine.resumeAll();");
    }

    /**
     * Posts script to the Cocos JavaScript bridge through runOnGLThread; without an available
     * activity nothing is sent, and script errors are only logged.
     */
    private static void runJsOnGameThread(String script) {
        AppActivity activity = getHostActivity();
        if (activity == null || SdkTool.isActivityUnavailable(activity)) {
            return;
        }
        activity.runOnGLThread(() -> {
            try {
                Cocos2dxJavascriptJavaBridge.evalString(script);
            } catch (Exception e) {
                Log.w(TAG, "执行游戏脚本异常", e);
            }
        });
    }

    private static boolean isRewardAdShowing() {
        synchronized (sRewardLock) {
            return sRewardShowing;
        }
    }

    private static void resetRewardState(String reason) {
        synchronized (sRewardLock) {
            resetRewardStateLocked(reason);
        }
    }

    /**
     * The caller must hold sRewardLock. reason is logged only when there was state to clear; then
     * the instance and both flags are cleared.
     */
    private static void resetRewardStateLocked(String reason) {
        if (!TextUtils.isEmpty(reason)
                && (sRewardAd != null
                || !TextUtils.isEmpty(sRewardAdId)
                || sRewardLoading
                || sRewardShowing)) {
            Log.i(TAG, reason);
        }
        sRewardAd = null;
        sRewardAdId = null;
        sRewardLoading = false;
        sRewardShowing = false;
    }

    /**
     * Preload used by the first-call skip: it only loads and never shows, even when
     * prepareInterstitialAction reports a cached ad ready to show.
     */
    private static void ensureInterstitialPreloaded(final AppActivity activity, final String adId) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (SdkTool.isActivityUnavailable(activity)) {
                    Log.w(TAG, "插屏广告预加载失败：当前页面不可用");
                    return;
                }
                try {
                    InterstitialRequestAction action = prepareInterstitialAction(activity, adId);
                    if (action.shouldLoad) {
                        loadInterstitialAd(action.interstitialAd, adId, "首次调用，预加载插屏广告");
                        return;
                    }
                    Log.i(TAG, "首次调用，插屏广告缓存已就绪，无需重复预加载");
                } catch (Exception e) {
                    Log.w(TAG, "插屏广告预加载异常", e);
                    recordInterstitialFailure("插屏广告预加载异常：" + e.getMessage());
                }
            }
        });
    }

    /**
     * Native version of ensureInterstitialPreloaded; a cached ad stays cached, and a load uses the
     * token handed out by prepareNativeAction.
     */
    private static void ensureNativePreloaded(final AppActivity activity, final String adId) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (SdkTool.isActivityUnavailable(activity)) {
                    Log.w(TAG, "原生广告预加载失败：当前页面不可用");
                    return;
                }
                try {
                    NativeRequestAction action = prepareNativeAction(adId);
                    if (action.shouldLoad) {
                        loadNativeAd(activity, adId, action.loadToken, "首次调用，预加载原生广告");
                        return;
                    }
                    Log.i(TAG, "首次调用，原生广告缓存已就绪，无需重复预加载");
                } catch (Exception e) {
                    Log.w(TAG, "原生广告预加载异常", e);
                    recordNativeFailure("原生广告预加载异常：" + e.getMessage());
                }
            }
        });
    }

    /**
     * Reads the three showing flags one lock at a time, so the answer is not an atomic snapshot
     * across ad types.
     */
    private static boolean isFullscreenAdShowing() {
        return isRewardAdShowing() || isInterstitialAdShowing() || isNativeAdShowing();
    }

    private static boolean isInterstitialAdShowing() {
        synchronized (sInterstitialLock) {
            return sInterstitialShowing;
        }
    }

    private static InterstitialRequestAction prepareInterstitialAction(Activity activity, String adId) {
        return prepareInterstitialAction(activity, adId, false);
    }

    /**
     * Chooses the interstitial action under sInterstitialLock, in this order: rebuild (no
     * instance, changed ID, 3 failures or older than one hour), already showing, loaded and ready,
     * still loading, or reload the same instance. Every branch except the showing one stores wuchu
     * for the close callback. Example: an instance created 61 minutes ago is rebuilt even if it
     * holds a loaded ad.
     */
    private static InterstitialRequestAction prepareInterstitialAction(Activity activity, String adId, boolean wuchu) {
        synchronized (sInterstitialLock) {
            if (shouldRecreateInterstitialLocked(adId)) {
                resetInterstitialStateLocked("插屏广告缓存失效，准备重建实例");
                // The new instance is marked loading before the caller invokes loadAd, so a
                // request arriving in between takes the loading branch.
                sInterstitialAd = buildInterstitialAd(activity, adId);
                sInterstitialAdId = adId;
                sInterstitialCreateTimeMs = SystemClock.elapsedRealtime();
                sInterstitialLoading = true;
                sInterstitialWuchu = wuchu;
                return new InterstitialRequestAction(sInterstitialAd, false, true, "已创建新的插屏广告实例，开始加载");
            }
            if (sInterstitialShowing) {
                return new InterstitialRequestAction(sInterstitialAd, false, false, "插屏广告正在展示中，本次不重复处理");
            }
            if (sInterstitialAd != null && sInterstitialAd.isLoaded()) {
                sInterstitialWuchu = wuchu;
                return new InterstitialRequestAction(sInterstitialAd, true, false, "命中已缓存的插屏广告，直接展示");
            }
            if (sInterstitialLoading) {
                sInterstitialWuchu = wuchu;
                return new InterstitialRequestAction(sInterstitialAd, false, false, "插屏广告正在加载中，本次不重复发起");
            }
            sInterstitialLoading = true;
            sInterstitialWuchu = wuchu;
            return new InterstitialRequestAction(sInterstitialAd, false, true, "复用插屏广告实例，开始重新加载");
        }
    }

    private static NativeRequestAction prepareNativeAction(String adId) {
        return prepareNativeAction(adId, false);
    }

    /**
     * Chooses the native action under sNativeLock: already showing, a cached ad valid for this ID
     * (under 3 failures and one hour old), a load already running for this ID, or a new load. A
     * new load always gets a fresh token, and a changed ID, reached fail limit or expiry resets
     * the old state first. The returned ad is null in the loading and load branches.
     */
    private static NativeRequestAction prepareNativeAction(String adId, boolean wuchu) {
        synchronized (sNativeLock) {
            if (sNativeShowing) {
                return new NativeRequestAction(sNativeAd, false, false, 0L, "原生广告正在展示中，本次不重复处理");
            }
            if (sNativeAd != null && TextUtils.equals(sNativeAdId, adId)
                    && sNativeFailCount < MAX_FAIL_COUNT
                    && !isNativeExpiredLocked()) {
                sNativeWuchu = wuchu;
                return new NativeRequestAction(sNativeAd, true, false, 0L, "命中已缓存的原生广告，直接展示");
            }
            // A load in progress for a different ID falls through to the rebuild below, whose
            // reset bumps the token so the older load's result is discarded.
            if (sNativeLoading && TextUtils.equals(sNativeAdId, adId)) {
                sNativeWuchu = wuchu;
                return new NativeRequestAction(null, false, false, 0L, "原生广告正在加载中，本次不重复发起");
            }
            boolean shouldRecreate = !TextUtils.equals(sNativeAdId, adId)
                    || sNativeFailCount >= MAX_FAIL_COUNT
                    || isNativeExpiredLocked();
            String message = shouldRecreate
                    ? "已创建新的原生广告实例，开始加载"
                    : "复用原生广告实例，开始重新加载";
            if (shouldRecreate) {
                resetNativeStateLocked("原生广告缓存失效，准备重建实例");
            }
            sNativeAdId = adId;
            // Set here so the expiry check applies even while no ad is cached; onNativeAdLoaded
            // sets it again on success.
            sNativeCreateTimeMs = SystemClock.elapsedRealtime();
            sNativeLoading = true;
            sNativeWuchu = wuchu;
            long token = ++sNativeLoadToken;
            return new NativeRequestAction(null, false, true, token, message);
        }
    }

    /**
     * Runs on the UI thread. While a fullscreen ad is showing the request is only remembered for
     * restoreBannerAfterFullscreenAd. Otherwise it clears any pending restore, destroys the view
     * if the ad ID changed, attaches the view at the requested position and decides: a new view
     * goes to loadBannerAd, an existing one is skipped while loading, once loaded or within 30 s
     * of its last load.
     */
    private static BannerRequestAction prepareBannerAction(Activity activity, AdStateRequest request) {
        String adId = request.adId;
        String position = request.position;
        if (isFullscreenAdShowing()) {
            sBannerRestorePending = true;
            sPendingBannerAdId = adId;
            sPendingBannerPosition = position;
            sPendingBannerWuchu = request.wuchu;
            return new BannerRequestAction(null, false, "全屏广告展示中，已记录横幅广告请求，待结束后恢复显示");
        }
        // A different ad ID needs a new BannerView, because the ID is set only when the view is
        // built.
        if (!TextUtils.equals(sBannerAdId, adId)) {
            destroyBannerView();
        }
        sBannerHiddenForFullscreen = false;
        sBannerRestorePending = false;
        sPendingBannerAdId = null;
        sPendingBannerPosition = BANNER_POSITION_BOTTOM;
        sPendingBannerWuchu = false;
        sBannerPosition = position;
        synchronized (sBannerLock) {
            sBannerWuchu = request.wuchu;
        }

        if (sBannerView == null) {
            sBannerView = buildBannerView(activity, adId);
            sBannerAdId = adId;
            attachBannerToRoot(activity, sBannerView, position);
            return new BannerRequestAction(sBannerView, true, "首次创建横幅广告视图，开始加载");
        }

        // Re-attaching an existing view moves it to the newly requested position even when no load
        // follows.
        attachBannerToRoot(activity, sBannerView, position);
        if (sBannerLoading) {
            return new BannerRequestAction(sBannerView, false, "横幅广告正在加载中，忽略重复请求");
        }
        if (sBannerLoaded) {
            return new BannerRequestAction(sBannerView, false, "复用已加载的横幅广告视图，不重复请求");
        }
        long nowMs = SystemClock.elapsedRealtime();
        long remainingMs = getBannerRequestRemainingMs(nowMs);
        if (remainingMs > 0) {
            return new BannerRequestAction(sBannerView, false, buildBannerThrottleMessage(remainingMs));
        }
        return new BannerRequestAction(sBannerView, true, "复用横幅广告视图，重新发起加载");
    }

    /**
     * Checks the 30 s spacing again, stamps the load time before loadAd and marks the view
     * loading; if loadAd throws, only the loading flag is undone, so the stamp still delays the
     * next attempt. Example: a load 12 s ago leaves 18 000 ms, logged as about 18 s.
     */
    private static void loadBannerAd(BannerView bannerView, String adId, String reason) {
        if (bannerView == null) {
            Log.w(TAG, "Banner view is null, skip load");
            return;
        }
        long nowMs = SystemClock.elapsedRealtime();
        long remainingMs = getBannerRequestRemainingMs(nowMs);
        if (remainingMs > 0) {
            Log.i(TAG, buildBannerThrottleMessage(remainingMs));
            return;
        }
        try {
            sLastBannerLoadTimeMs = nowMs;
            sBannerLoading = true;
            sBannerLoaded = false;
            Log.i(TAG, reason + "，广告位ID=" + adId
                    + "，自动刷新=" + BANNER_REFRESH_SECONDS + "秒");
            bannerView.loadAd(new AdParam.Builder().build());
        } catch (Exception e) {
            sBannerLoading = false;
            Log.w(TAG, "Banner load error", e);
        }
    }

    /**
     * A create time of 0, left by a reset, means there is no instance to expire.
     */
    private static boolean isInterstitialExpiredLocked() {
        if (sInterstitialCreateTimeMs <= 0L) {
            return false;
        }
        return SystemClock.elapsedRealtime() - sInterstitialCreateTimeMs >= SINGLE_INTERSTITIAL_EXPIRE_MS;
    }

    private static boolean isNativeExpiredLocked() {
        if (sNativeCreateTimeMs <= 0L) {
            return false;
        }
        return SystemClock.elapsedRealtime() - sNativeCreateTimeMs >= SINGLE_INTERSTITIAL_EXPIRE_MS;
    }

    /**
     * Any one of the four conditions forces a new instance.
     */
    private static boolean shouldRecreateInterstitialLocked(String adId) {
        return sInterstitialAd == null
                || !TextUtils.equals(sInterstitialAdId, adId)
                || sInterstitialFailCount >= MAX_FAIL_COUNT
                || isInterstitialExpiredLocked();
    }

    private static void resetInterstitialState(String reason) {
        synchronized (sInterstitialLock) {
            resetInterstitialStateLocked(reason);
        }
    }

    /**
     * The caller must hold sInterstitialLock. Drops the instance reference without calling any SDK
     * method on it and clears every interstitial field; reason is logged only when there was state
     * to clear.
     */
    private static void resetInterstitialStateLocked(String reason) {
        if (!TextUtils.isEmpty(reason)
                && (sInterstitialAd != null
                || !TextUtils.isEmpty(sInterstitialAdId)
                || sInterstitialLoading
                || sInterstitialShowing
                || sInterstitialFailCount > 0)) {
            Log.i(TAG, reason);
        }
        sInterstitialAd = null;
        sInterstitialAdId = null;
        sInterstitialCreateTimeMs = 0L;
        sInterstitialFailCount = 0;
        sInterstitialLoading = false;
        sInterstitialShowing = false;
        sInterstitialWuchu = false;
    }

    private static void resetNativeState(Activity activity, String reason) {
        synchronized (sNativeLock) {
            resetNativeStateLocked(reason);
        }
        removeNativeContainer(activity);
    }

    /**
     * The caller must hold sNativeLock. Destroys any cached ad, clears every native field and
     * bumps the load token so that a load already in flight is discarded when it returns.
     */
    private static void resetNativeStateLocked(String reason) {
        if (!TextUtils.isEmpty(reason)
                && (sNativeAd != null
                || !TextUtils.isEmpty(sNativeAdId)
                || sNativeLoading
                || sNativeShowing
                || sNativeFailCount > 0)) {
            Log.i(TAG, reason);
        }
        releaseNativeAdLocked();
        sNativeAdId = null;
        sNativeCreateTimeMs = 0L;
        sNativeFailCount = 0;
        sNativeLoading = false;
        sNativeShowing = false;
        sNativeWuchu = false;
        sNativeLoadToken++;
    }

    private static boolean isNativeAdShowing() {
        synchronized (sNativeLock) {
            return sNativeShowing;
        }
    }

    private static void recordInterstitialFailure(String reason) {
        recordInterstitialFailure(reason, null);
    }

    /**
     * Counts a failure against target, or against the current instance when target is null; a
     * callback from a replaced instance is ignored. Loading and showing end, and the third failure
     * resets the state so the next request rebuilds. Example: failures 1 and 2 log counts 1 and 2;
     * failure 3 resets the count to 0 and drops the instance.
     */
    private static void recordInterstitialFailure(String reason, InterstitialAd target) {
        int failCount;
        boolean reachedLimit;
        synchronized (sInterstitialLock) {
            if (target != null && sInterstitialAd != target) {
                return;
            }
            sInterstitialLoading = false;
            sInterstitialShowing = false;
            sInterstitialFailCount++;
            failCount = sInterstitialFailCount;
            reachedLimit = failCount >= MAX_FAIL_COUNT;
            if (reachedLimit) {
                resetInterstitialStateLocked("插屏广告失败达到3次，等待下次请求时重建");
            }
        }
        if (reachedLimit) {
            Log.w(TAG, reason + "，失败次数已达上限");
            return;
        }
        Log.w(TAG, reason + "，当前失败次数=" + failCount);
    }

    private static void recordNativeFailure(String reason) {
        recordNativeFailure(reason, 0L);
    }

    /**
     * A non-zero loadToken must match the current token, while 0, used by the show and request
     * paths, always applies. Each failure also destroys any cached ad and clears the create time;
     * the third resets everything, including a token bump.
     */
    private static void recordNativeFailure(String reason, long loadToken) {
        int failCount;
        boolean reachedLimit;
        synchronized (sNativeLock) {
            if (loadToken > 0L && loadToken != sNativeLoadToken) {
                return;
            }
            sNativeLoading = false;
            sNativeShowing = false;
            releaseNativeAdLocked();
            sNativeCreateTimeMs = 0L;
            sNativeFailCount++;
            failCount = sNativeFailCount;
            reachedLimit = failCount >= MAX_FAIL_COUNT;
            if (reachedLimit) {
                resetNativeStateLocked("原生广告失败达到3次，等待下次请求时重建");
            }
        }
        if (reachedLimit) {
            Log.w(TAG, reason + "，失败次数已达上限");
            return;
        }
        Log.w(TAG, reason + "，当前失败次数=" + failCount);
    }

    /**
     * Wall-clock time; getBannerRequestBlockMessage measures the 30 s banner cooldown from it.
     */
    private static void recordBannerCloseTime() {
        synchronized (sBannerLock) {
            sBannerLastCloseTimeMs = System.currentTimeMillis();
        }
    }

    /**
     * Constant.DEBUG chooses between the two configured IDs; the other getDefault*AdId methods use
     * the same switch.
     */
    private static String getDefaultBannerAdId() {
        return Constant.DEBUG ? Constant.BannerTestId : Constant.BannerId;
    }

    private static String getDefaultInterstitialAdId() {
        return Constant.DEBUG ? Constant.InterstitialTestId : Constant.InterstitialtId;
    }

    private static String getDefaultNativeAdId() {
        return Constant.DEBUG ? Constant.NativeTestId : Constant.NativeId;
    }

    private static String getDefaultRewardAdId() {
        return Constant.DEBUG ? Constant.RewardTestId : Constant.RewardId;
    }

    /**
     * Falls back to the default native ID for a null request, an empty ID, or an ID equal to
     * either interstitial constant, so no interstitial constant is returned as a native ID.
     */
    private static String resolveNativeAdId(AdStateRequest request) {
        String defaultNativeAdId = getDefaultNativeAdId();
        if (request == null) {
            return defaultNativeAdId;
        }
        if (TextUtils.isEmpty(request.adId)
                || TextUtils.equals(request.adId, Constant.InterstitialtId)
                || TextUtils.equals(request.adId, Constant.InterstitialTestId)) {
            return defaultNativeAdId;
        }
        return request.adId;
    }

    private static String resolveNativeAdId(String data) {
        return resolveNativeAdId(parseAdStateRequest(data, getDefaultNativeAdId(), KEY_NATIVE_AD_ID));
    }

    /**
     * Returns the first non-empty value among keys, in order, skipping empty key names; optString
     * yields an empty string for a missing key, so missing keys are passed over. Example: with
     * keys bannerAdId and adId and only adId present, adId's value is returned.
     */
    private static String resolveRequestAdId(JSONObject jsonObject,
                                             String defaultAdId,
                                             String... keys) {
        if (jsonObject == null || keys == null) {
            return defaultAdId;
        }
        for (String key : keys) {
            if (TextUtils.isEmpty(key)) {
                continue;
            }
            String adId = jsonObject.optString(key);
            if (!TextUtils.isEmpty(adId)) {
                return adId;
            }
        }
        return defaultAdId;
    }

    private static AdStateRequest parseAdStateRequest(String data) {
        return parseAdStateRequest(data, getDefaultBannerAdId(), KEY_BANNER_AD_ID, KEY_AD_ID);
    }

    /**
     * Starts from defaults: shown, bottom, defaultAdId, not wuchu, not preload. Empty data returns
     * them; decoded text not starting with { becomes the ad ID as a whole. JSON fills the fields,
     * and invalid JSON keeps every default because the constructor throws before any field is set.
     * Example: {"bannerPosition":"TOP","wuchu":true} keeps the default ID and gives position top
     * with wuchu true.
     */
    private static AdStateRequest parseAdStateRequest(String data,
                                                      String defaultAdId,
                                                      String... keys) {
        AdStateRequest request = new AdStateRequest();
        request.isShow = true;
        request.position = BANNER_POSITION_BOTTOM;
        request.adId = defaultAdId;
        request.wuchu = false;
        request.preloadOnly = false;

        if (TextUtils.isEmpty(data)) {
            return request;
        }

        String decodedData = SdkTool.decodeParam(data);
        if (!decodedData.startsWith("{")) {
            if (!TextUtils.isEmpty(decodedData)) {
                request.adId = decodedData;
            }
            return request;
        }

        try {
            JSONObject jsonObject = new JSONObject(decodedData);
            request.adId = resolveRequestAdId(jsonObject, defaultAdId, keys);
            request.isShow = jsonObject.optBoolean("isShowBanner", true);
            request.position = normalizeBannerPosition(jsonObject.optString("bannerPosition"));
            request.wuchu = jsonObject.optBoolean("wuchu", false);
            // preloadOnly is used when present; otherwise isPreload supplies the value, defaulting
            // to false.
            request.preloadOnly = jsonObject.optBoolean(
                    "preloadOnly",
                    jsonObject.optBoolean("isPreload", false)
            );
        } catch (JSONException e) {
            Log.w(TAG, "广告参数解析失败，使用默认参数", e);
        }

        return request;
    }

    /**
     * Ignores case and surrounding spaces, so " Top " becomes top; anything else, including null
     * or empty, becomes bottom.
     */
    private static String normalizeBannerPosition(String position) {
        if (position != null && BANNER_POSITION_TOP.equalsIgnoreCase(position.trim())) {
            return BANNER_POSITION_TOP;
        }
        return BANNER_POSITION_BOTTOM;
    }

    /**
     * The cooldown decision is taken before destroyBannerView clears sBannerLoaded and
     * sBannerWuchu; taken afterwards, it would never count the close.
     */
    private static void hideBannerAd(boolean releaseView, String resultMessage) {
        boolean shouldCountCooldown = releaseView && shouldRecordBannerClose();
        destroyBannerView();
        if (shouldCountCooldown) {
            recordBannerCloseTime();
        }
        if (!TextUtils.isEmpty(resultMessage)) {
            Log.i(TAG, resultMessage);
        }
    }

    /**
     * Detaches but keeps the banner view and copies its ID, position and wuchu flag into the
     * pending fields, so restoreBannerAfterFullscreenAd can re-attach the same view. Without a
     * view or ID nothing is marked pending.
     */
    private static void hideBannerForFullscreenAd(String reason) {
        if (sBannerView == null || TextUtils.isEmpty(sBannerAdId)) {
            return;
        }
        if (!TextUtils.isEmpty(reason)) {
            Log.i(TAG, reason);
        }
        detachBannerFromParent(sBannerView);
        sBannerHiddenForFullscreen = true;
        sBannerRestorePending = true;
        sPendingBannerAdId = sBannerAdId;
        sPendingBannerPosition = sBannerPosition;
        synchronized (sBannerLock) {
            sPendingBannerWuchu = sBannerWuchu;
        }
        Log.i(TAG, "已临时隐藏横幅广告，等待全屏广告结束后恢复");
    }

    /**
     * Rounds the remaining time up to whole seconds, with a minimum of 1: 12 001 ms gives 13 s and
     * 1 ms gives 1 s.
     */
    private static String buildBannerThrottleMessage(long remainingMs) {
        return "横幅广告请求间隔不足30秒，已跳过本次请求，约"
                + Math.max(1, (remainingMs + 999) / 1000) + "秒后可重试";
    }

    /**
     * The banner's own close cooldown, separate from the one shared by interstitial and native;
     * wuchu requests bypass it.
     */
    private static String getBannerRequestBlockMessage(boolean wuchu) {
        if (wuchu) {
            return null;
        }
        long closeTimeMs;
        synchronized (sBannerLock) {
            closeTimeMs = sBannerLastCloseTimeMs;
        }
        long remainingMs = getRemainingCooldownMs(closeTimeMs);
        if (remainingMs <= 0) {
            return null;
        }
        return buildCloseCooldownMessage("横幅", remainingMs);
    }

    /**
     * Returns 0 before the first banner load; otherwise the part of the 30 s not yet elapsed,
     * never negative. Example: last load at 100 000 ms and now 112 000 ms gives 18 000 ms.
     */
    private static long getBannerRequestRemainingMs(long nowMs) {
        if (sLastBannerLoadTimeMs <= 0L) {
            return 0L;
        }
        return Math.max(0L, BANNER_REQUEST_INTERVAL_MS - (nowMs - sLastBannerLoadTimeMs));
    }

    /**
     * Uses the wall clock like the recorded close times, with 0 meaning nothing was closed.
     * Example: a close 10 s ago leaves 20 000 ms, and a close 45 s ago gives 0.
     */
    private static long getRemainingCooldownMs(long closeTimeMs) {
        if (closeTimeMs <= 0L) {
            return 0L;
        }
        long elapsedMs = System.currentTimeMillis() - closeTimeMs;
        return Math.max(0L, AD_CLOSE_COOLDOWN_MS - elapsedMs);
    }

    /**
     * Same ceiling rounding as the banner throttle message: 29 500 ms remaining is shown as 30 s.
     */
    private static String buildCloseCooldownMessage(String adType, long remainingMs) {
        return adType + "广告关闭后30秒内不得再次请求，剩余"
                + Math.max(1, (remainingMs + 999) / 1000) + "秒";
    }

    private static boolean shouldRecordBannerClose() {
        synchronized (sBannerLock) {
            return sBannerLoaded && !sBannerWuchu;
        }
    }

    /**
     * A close counts only for the current instance while it is marked showing and its last request
     * was not wuchu.
     */
    private static boolean shouldRecordInterstitialClose(InterstitialAd interstitialAd) {
        synchronized (sInterstitialLock) {
            return sInterstitialAd == interstitialAd
                    && sInterstitialShowing
                    && !sInterstitialWuchu;
        }
    }

    /**
     * After a close, clears showing, loading and failures for this instance, then either drops an
     * expired instance, or one whose stored ID no longer matches, for rebuild on the next request,
     * or reloads the same instance at once. A close from a replaced instance changes nothing.
     */
    private static void preloadNextInterstitial(InterstitialAd interstitialAd, String adId) {
        synchronized (sInterstitialLock) {
            if (sInterstitialAd != interstitialAd) {
                return;
            }
            sInterstitialShowing = false;
            sInterstitialLoading = false;
            sInterstitialFailCount = 0;
            if (isInterstitialExpiredLocked()) {
                resetInterstitialStateLocked("插屏广告实例已超过1小时，等待下次请求时重建");
                return;
            }
            if (!TextUtils.equals(sInterstitialAdId, adId)) {
                resetInterstitialStateLocked("插屏广告位已变化，等待下次请求时重建");
                return;
            }
            sInterstitialLoading = true;
        }
        loadInterstitialAd(interstitialAd, adId, "插屏广告已关闭，开始预加载下一次广告");
    }

    private static void restoreBannerAfterFullscreenAd(String reason) {
        // Quick exit on the calling thread; the flag stays set whenever restoring is deferred, so
        // a later close retries.
        if (!sBannerRestorePending) {
            return;
        }
        final AppActivity activity = getHostActivity();
        if (activity == null) {
            Log.w(TAG, "恢复横幅广告失败：当前页面不可用");
            return;
        }
        if (!TextUtils.isEmpty(reason)) {
            Log.i(TAG, reason);
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (SdkTool.isActivityUnavailable(activity)) {
                    Log.w(TAG, "恢复横幅广告失败：当前页面不可用");
                    return;
                }
                // Another fullscreen ad is still up; the pending state is kept so that ad's close
                // restores the banner.
                if (isFullscreenAdShowing()) {
                    Log.i(TAG, "仍有全屏广告在展示，继续等待后续恢复横幅广告");
                    return;
                }
                String adId = sPendingBannerAdId;
                String position = sPendingBannerPosition;
                boolean wuchu = sPendingBannerWuchu;
                // The hidden view is re-attached unchanged only if it is still the banner for the
                // pending ID. Otherwise a fresh request is issued, as happens when the banner was
                // first requested while a fullscreen ad was showing.
                boolean canRestoreView = sBannerHiddenForFullscreen
                        && sBannerView != null
                        && !TextUtils.isEmpty(sBannerAdId)
                        && TextUtils.equals(sBannerAdId, adId);
                if (canRestoreView) {
                    attachBannerToRoot(activity, sBannerView);
                    sBannerHiddenForFullscreen = false;
                    sBannerRestorePending = false;
                    sPendingBannerAdId = null;
                    sPendingBannerPosition = BANNER_POSITION_BOTTOM;
                    sPendingBannerWuchu = false;
                    Log.i(TAG, "全屏广告结束，已恢复原横幅广告显示");
                    return;
                }
                if (TextUtils.isEmpty(adId)) {
                    resetBannerRestoreState();
                    return;
                }
                sBannerHiddenForFullscreen = false;
                sBannerRestorePending = false;
                sPendingBannerAdId = null;
                sPendingBannerPosition = BANNER_POSITION_BOTTOM;
                sPendingBannerWuchu = false;
                Log.i(TAG, "全屏广告结束，开始恢复横幅广告请求，广告位ID=" + adId);
                // The rebuilt request goes through prepareBannerAction, so the ID check and the 30
                // s load spacing still apply.
                requestBannerAd(activity, buildBannerRequest(adId, position, wuchu));
            }
        });
    }

    /**
     * Request used when restoring a banner or defaulting to one; the position is normalised.
     */
    private static AdStateRequest buildBannerRequest(String adId,
                                                     String position,
                                                     boolean wuchu) {
        AdStateRequest request = new AdStateRequest();
        request.isShow = true;
        request.position = normalizeBannerPosition(position);
        request.adId = adId;
        request.wuchu = wuchu;
        request.preloadOnly = false;
        return request;
    }

    /**
     * Clears all pending-restore banner fields without touching the view.
     */
    private static void resetBannerRestoreState() {
        sBannerHiddenForFullscreen = false;
        sBannerRestorePending = false;
        sPendingBannerAdId = null;
        sPendingBannerPosition = BANNER_POSITION_BOTTOM;
        sPendingBannerWuchu = false;
    }

    /**
     * Afterwards the next rotated request is an interstitial, the 2 s spacing starts fresh and the
     * next Load call is again preload-only.
     */
    private static void resetFullscreenSequenceState() {
        synchronized (sFullscreenSequenceLock) {
            sLastFullscreenRequestTimeMs = 0L;
            sNextFullscreenUseNative = false;
            sHasSkippedFirstLoadInterstitialRequest = false;
        }
    }

    /**
     * Called when the host activity is destroyed: destroys the banner, resets native state
     * (removing its card from this activity), reward and interstitial state, and rewinds the
     * rotation. The cooldown close times and the last banner load time are not reset.
     */
    static void onHostActivityDestroy(Activity activity) {
        destroyBannerView();
        resetBannerRestoreState();
        resetNativeState(activity, "宿主页面销毁，清理原生广告缓存");
        resetRewardState("宿主页面销毁，清理激励广告缓存");
        resetInterstitialState("宿主页面销毁，清理插屏广告缓存");
        resetFullscreenSequenceState();
    }
}
