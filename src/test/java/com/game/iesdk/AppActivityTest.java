/*
 * Checks AppActivity's registration as the current host and what destroying it hands to SdkTool.
 * Destroying the current game removes the banner, clears every ad cache and unregisters the
 * activity, so a later game starts the carousel again with a preload-only call. Destroying an
 * older instance leaves the newer game and its carousel state alone.
 */
package com.game.iesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.cocos2dx.javascript.AppActivity;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    private static final String PRELOAD_ONLY = "首次调用仅预加载广告，本次不展示";

    private ActivityController<AppActivity> game;

    @After
    public void tearDown() throws Exception {
        TestGame.stop(game);
    }

    @Test
    public void gameIsTheHostWhileAliveAndClearsEveryAdCacheOnDestroy() throws Exception {
        ActivityController<AppActivity> first = TestGame.consentAndStart();
        assertSame(first.get(), AppActivity.getCurrentActivity());
        assertEquals(PRELOAD_ONLY, TestGame.message(SdkTool.LoadInterstitialAds("")));
        SdkTool.ShowBanner("");
        SdkTool.LoadRewardAds("");
        TestGame.idle();

        first.pause().stop().destroy();

        assertNull(AppActivity.getCurrentActivity());
        assertTrue(TestGame.logs("AdTool").containsAll(java.util.List.of("已销毁横幅广告视图",
                "宿主页面销毁，清理原生广告缓存", "宿主页面销毁，清理激励广告缓存", "宿主页面销毁，清理插屏广告缓存")));
        // Getting PRELOAD_ONLY again shows that the carousel state was reset along with the
        // caches.
        game = TestGame.startGame(null);
        assertEquals(PRELOAD_ONLY, TestGame.message(SdkTool.LoadInterstitialAds("")));
    }

    @Test
    public void destroyingAnOlderGameLeavesTheCurrentOneAlone() throws Exception {
        ActivityController<AppActivity> older = TestGame.consentAndStart();
        game = TestGame.startGame(null);
        assertEquals(PRELOAD_ONLY, TestGame.message(SdkTool.LoadInterstitialAds("")));

        // Because onDestroy checks identity, the newer activity stays current, and its next
        // carousel call goes past the preload step.
        older.pause().stop().destroy();

        assertSame(game.get(), AppActivity.getCurrentActivity());
        assertNotEquals(PRELOAD_ONLY, TestGame.message(SdkTool.LoadInterstitialAds("")));
    }
}
