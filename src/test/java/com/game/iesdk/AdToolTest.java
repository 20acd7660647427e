/*
 * Robolectric tests that drive AdTool through SdkTool's entry points on a game whose consent is
 * given and which has been started. They check the returned messages, the scripts sent to the
 * game, AdTool's log lines in order, and the views tagged inside the content frame. TestGame
 * supplies the lifecycle, main-looper idling, time advance and the captured scripts and logs;
 * advance moves time in seconds, as the cooldown messages show. The cases cover the reward flow,
 * the interstitial/native carousel and its cooldowns, banner placement, debug placements, payload
 * parsing, one load per request and rebuilding after repeated failures.
 */
package com.game.iesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import org.cocos2dx.javascript.AppActivity;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdToolTest {

    private static final String PAUSE = "cc.audioEngine.pauseAll();";
    private static final String RESUME = "cc.audioEngine.resumeAll();";
    private static final String INTERSTITIAL = "已接收轮播广告请求，本次展示插屏广告";
    private static final String NATIVE = "已接收轮播广告请求，本次展示大图文原生广告";

    private ActivityController<AppActivity> game;

    @After
    public void tearDown() throws Exception {
        TestGame.stop(game);
    }

    private AppActivity start() {
        game = TestGame.consentAndStart();
        return game.get();
    }

    /** A game activity that the ads SDK was never initialised for, flagged as if it had been. */
    private AppActivity startWithFailingAds() {
        game = TestGame.startGame(null);
        // Setting the flag gets requests past the initialisation check. Loads then reach an SDK
        // that was never initialised and fail with error code 1, which
        // threeFailedLoadsRebuildTheAd counts on.
        SdkTool.sAdsInitialized = true;
        return game.get();
    }

    /**
     * Searches under android.R.id.content, where AdTool attaches its banner and native containers;
     * null means that container is not attached.
     */
    private View content(String tag) {
        return game.get().findViewById(android.R.id.content).findViewWithTag(tag);
    }

    private int bannerGravity() {
        // Casts the banner container's params to FrameLayout's; the gravity tells whether it sits
        // at the top or the bottom.
        return ((FrameLayout.LayoutParams) content("sdk_banner_container").getLayoutParams()).gravity;
    }

    private static boolean isSuccess(String script) {
        return script.contains("window.SdkToolBase.callSuccess()");
    }

    /** What AdTool logged that holds a part, in order. */
    private static List<String> adLogs(String part) {
        List<String> found = new ArrayList<>();
        for (String message : TestGame.logs("AdTool")) {
            if (message.contains(part)) {
                found.add(message);
            }
        }
        return found;
    }

    @Test
    public void rewardAdPausesTheGameAudioAndReportsSuccessToTheGame() throws Exception {
        start();

        assertEquals("已发起激励广告请求", TestGame.message(SdkTool.LoadRewardAds("")));
        // Idling runs the queued main-thread work, so the ad loads, opens and closes before the
        // scripts are read.
        TestGame.idle();

        List<String> scripts = TestGame.scripts();
        // The scripts come in the order pause, resume, then callSuccess, so the game hears of the
        // reward only after its audio is back.
        assertEquals(3, scripts.size());
        assertEquals(PAUSE, scripts.get(0));
        assertEquals(RESUME, scripts.get(1));
        assertTrue(isSuccess(scripts.get(2)));
    }

    @Test
    public void rewardBeforeConsentIsRefused() throws Exception {
        // Without consent, sAdsInitialized stays false and the request is refused immediately with
        // the not-initialised message.
        game = TestGame.startGame(null);

        assertEquals("激励广告展示失败：广告SDK未初始化", TestGame.message(SdkTool.LoadRewardAds("")));
    }

    @Test
    public void carouselPreloadsFirstThenAlternatesUnderTheSharedCooldown() throws Exception {
        start();
        // The first carousel call only warms the caches and shows nothing, so no native container
        // exists yet.
        assertEquals("首次调用仅预加载广告，本次不展示", TestGame.message(SdkTool.LoadInterstitialAds("")));
        TestGame.idle();
        assertNull(content("sdk_native_container"));

        // The second call shows the interstitial; its open and close are the first two matching
        // log lines.
        assertEquals(INTERSTITIAL, TestGame.message(SdkTool.LoadInterstitialAds("")));
        TestGame.idle();
        assertEquals(List.of("插屏广告已打开", "插屏广告已关闭"), adLogs("插屏广告已").subList(0, 2));

        // Closing the interstitial blocks both formats for 30 s, unless the request says wuchu.
        assertTrue(TestGame.message(SdkTool.LoadNativeAds("")).startsWith("插屏/原生广告关闭后30秒内不得再次请求"));
        // With wuchu set, only the short fullscreen throttle applies. One second after the close,
        // the native request is told to wait two more seconds, so the throttle is three seconds in
        // all.
        TestGame.advance(1);
        assertEquals("全屏广告调用过于频繁，请2秒后重试", TestGame.message(SdkTool.LoadNativeAds("{\"wuchu\":true}")));
        TestGame.advance(2);
        // At three seconds the turn passes to the native card. While the card is on screen, even a
        // reward request is refused as busy.
        assertEquals(NATIVE, TestGame.message(SdkTool.LoadNativeAds("{\"wuchu\":true}")));
        TestGame.idle();
        View card = content("sdk_native_container");
        assertNotNull(card);
        assertEquals("全屏广告正在展示中，请稍后重试", TestGame.message(SdkTool.LoadRewardAds("")));

        // Clicking the card's x control closes it and removes its container from the content
        // frame.
        TestGame.find(card, "x").performClick();
        TestGame.idle();
        assertNull(content("sdk_native_container"));
        // The turn is the interstitial's again, whichever entry point asks.
        TestGame.advance(3);
        assertEquals(INTERSTITIAL, TestGame.message(SdkTool.LoadNativeAds("{\"wuchu\":true}")));
    }

    @Test
    public void bannerShowsAtTheBottomOrTopHidesAndStepsAsideForFullscreenAds() throws Exception {
        start();
        assertEquals("Banner request accepted", TestGame.message(SdkTool.ShowBanner("")));
        TestGame.idle();
        // With no position given, the banner defaults to bottom centre.
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, bannerGravity());

        SdkTool.LoadRewardAds("");
        // Running just two main-looper tasks stops inside the reward flow, where the banner
        // container has been removed for the fullscreen ad. Idling the rest restores it at the
        // bottom.
        shadowOf(Looper.getMainLooper()).runOneTask();
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertNull(content("sdk_banner_container"));
        TestGame.idle();
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, bannerGravity());

        // Hiding removes the container and starts a 30-second banner cooldown, which the plain
        // request that follows runs into.
        assertEquals("已隐藏Banner广告", TestGame.message(SdkTool.ShowBanner("{\"isShowBanner\":false}")));
        TestGame.idle();
        assertNull(content("sdk_banner_container"));
        assertTrue(TestGame.message(SdkTool.ShowBanner("")).startsWith("横幅广告关闭后30秒内不得再次请求"));

        // After 31 seconds the cooldown is over. The position " Top " is accepted despite its
        // spaces and capital letter and gives TOP gravity, and bannerAdId picks the placement
        // named in the success log.
        TestGame.advance(31);
        SdkTool.ShowBanner("{\"bannerAdId\":\"B-top\",\"bannerPosition\":\" Top \",\"wuchu\":true}");
        TestGame.idle();
        assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, bannerGravity());
        assertEquals(1, adLogs("横幅广告加载成功：B-top").size());
    }

    @Test
    public void setIsDebugChoosesTheTestPlacements() {
        start();
        SdkTool.SetIsDebug("1");
        SdkTool.LoadRewardAds("");
        TestGame.idle();
        SdkTool.SetIsDebug("true");
        SdkTool.LoadRewardAds("");
        TestGame.idle();

        // Only the string "1" turned debug on here; "true" loaded the regular RewardId.
        assertEquals(List.of("开始加载激励广告，广告位ID=" + Constant.RewardTestId,
                "开始加载激励广告，广告位ID=" + Constant.RewardId), adLogs("开始加载激励广告"));
    }

    @Test
    public void publicPreloadsWarmTheCachesForTheCarousel() throws Exception {
        AppActivity activity = start();
        // Public preloads fill both caches before the carousel's first call, so that call logs
        // each cache as ready instead of preloading again.
        AdTool.preloadInterstitialAd(activity, "I-1");
        AdTool.preloadNativeAd(activity, "N-1");
        TestGame.idle();

        SdkTool.LoadInterstitialAds("{\"interstitialAdId\":\"I-1\",\"nativeAdId\":\"N-1\"}");
        TestGame.idle();
        assertEquals(List.of("首次调用，插屏广告缓存已就绪，无需重复预加载", "首次调用，原生广告缓存已就绪，无需重复预加载"), adLogs("首次调用"));

        // Each later call names only the placement it shows and is served from the cache, logged
        // as a hit. The three-second advance clears the fullscreen throttle, and wuchu skips the
        // 30-second cooldown.
        assertEquals(INTERSTITIAL, TestGame.message(SdkTool.LoadInterstitialAds("{\"interstitialAdId\":\"I-1\"}")));
        TestGame.idle();
        TestGame.advance(3);
        assertEquals(NATIVE, TestGame.message(SdkTool.LoadInterstitialAds("{\"nativeAdId\":\"N-1\",\"wuchu\":true}")));
        TestGame.idle();
        assertEquals(List.of("命中已缓存的插屏广告，直接展示", "命中已缓存的原生广告，直接展示"), adLogs("命中已缓存"));
    }

    @Test
    public void payloadNamesThePlacementAndBannerPosition() throws Exception {
        start();
        // Traced to the placement each one loads. A bare string is the ID itself, and rewardAdId
        // wins over adId. An empty rewardAdId falls back to adId, and URL-encoded JSON is decoded
        // first. JSON that does not parse falls back to Constant.RewardId.
        String[] payloads = {
            "R-plain",
            "{\"rewardAdId\":\"R-key\",\"adId\":\"R-general\"}",
            "{\"rewardAdId\":\"\",\"adId\":\"R-general\"}",
            "%7B%22adId%22%3A%22R-encoded%22%7D",
            "{\"adId\":",
        };
        for (String payload : payloads) {
            SdkTool.LoadRewardAds(payload);
            TestGame.idle();
        }
        assertEquals(List.of("R-plain", "R-key", "R-general", "R-encoded", Constant.RewardId), loadedRewardIds());

        // An unknown position such as left keeps the default bottom placement.
        SdkTool.ShowBanner("{\"bannerPosition\":\"left\"}");
        TestGame.idle();
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, bannerGravity());
    }

    /**
     * Strips the log prefix, leaving the placement ID of each load in order.
     */
    private static List<String> loadedRewardIds() {
        List<String> ids = new ArrayList<>();
        for (String message : adLogs("开始加载激励广告，广告位ID=")) {
            ids.add(message.substring("开始加载激励广告，广告位ID=".length()));
        }
        return ids;
    }

    @Test
    public void secondRewardRequestWhileLoadingWaitsForTheFirst() {
        start();
        SdkTool.LoadRewardAds("");
        // This second request arrives while the first is still loading. It starts no load of its
        // own and is answered first with a non-success script. The one ad then plays with pause,
        // resume and success.
        SdkTool.LoadRewardAds("");
        TestGame.idle();

        assertEquals(1, adLogs("开始加载激励广告").size());
        List<String> scripts = TestGame.scripts();
        assertFalse(isSuccess(scripts.get(0)));
        assertEquals(List.of(PAUSE, RESUME), scripts.subList(1, 3));
        assertTrue(isSuccess(scripts.get(3)));

        // The watched ad is loaded again on the same instance for the next request.
        SdkTool.LoadRewardAds("");
        TestGame.idle();
        assertEquals(List.of("开始加载激励广告，广告位ID=" + Constant.RewardId), adLogs("开始加载激励广告").subList(1, 2));
        assertTrue(isSuccess(TestGame.scripts().get(TestGame.scripts().size() - 1)));
        assertTrue(adLogs("激励广告实例无效").isEmpty());
    }

    @Test
    public void rewardAdLoadedUnderTheNativeCardIsShownFromTheCacheNextTime() throws Exception {
        start();
        // The first call preloads and the second shows the interstitial, so after the three-second
        // throttle the carousel's next turn is the native card.
        SdkTool.LoadNativeAds("");
        TestGame.idle();
        SdkTool.LoadNativeAds("");
        TestGame.idle();
        TestGame.advance(3);
        // The reward ad finishes loading while the native card shows, so it is refused and kept.
        SdkTool.LoadRewardAds("");
        assertEquals(NATIVE, TestGame.message(SdkTool.LoadNativeAds("{\"wuchu\":true}")));
        TestGame.idle();
        assertFalse(isSuccess(TestGame.scripts().get(0)));
        TestGame.find(content("sdk_native_container"), "x").performClick();
        TestGame.idle();

        // The next reward request starts no new load. It shows the kept ad from the cache, and its
        // success arrives as the fourth script.
        SdkTool.LoadRewardAds("");
        TestGame.idle();
        assertEquals(1, adLogs("开始加载激励广告").size());
        assertEquals(1, adLogs("命中已缓存的激励广告，直接展示").size());
        assertTrue(isSuccess(TestGame.scripts().get(3)));
    }

    @Test
    public void threeFailedLoadsRebuildTheAd() {
        AppActivity activity = startWithFailingAds();
        // Four rounds of failing preloads for each format. The logs show a new instance, then two
        // reuses; the third failure is logged as reaching the limit, so the fourth round creates a
        // fresh instance.
        for (int i = 0; i < 4; i++) {
            AdTool.preloadInterstitialAd(activity, "I-1");
            AdTool.preloadNativeAd(activity, "N-1");
            TestGame.idle();
        }

        String created = "已创建新的插屏广告实例，开始加载，广告位ID=I-1";
        String reused = "复用插屏广告实例，开始重新加载，广告位ID=I-1";
        assertEquals(List.of(created, reused, reused, created), adLogs("插屏广告实例，开始"));
        assertEquals(1, adLogs("插屏广告加载失败，错误码：1，失败次数已达上限").size());
        assertEquals(1, adLogs("原生广告加载失败，错误码：1，失败次数已达上限").size());
        created = "已创建新的原生广告实例，开始加载，广告位ID=N-1";
        reused = "复用原生广告实例，开始重新加载，广告位ID=N-1";
        assertEquals(List.of(created, reused, reused, created), adLogs("原生广告实例，开始"));
    }
}
