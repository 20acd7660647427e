/*
 * Robolectric tests of SdkTool's entry points that are not about ads. Each takes a string
 * parameter from the game and returns either JSON with a success flag and a message, or a plain
 * value. setUp consents and starts a game before every test, because most calls act on the current
 * AppActivity. One case destroys the game and checks that every call then answers with its own
 * failure instead of throwing.
 */
package com.game.iesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;

import org.cocos2dx.javascript.AppActivity;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SdkToolTest {

    private ActivityController<AppActivity> game;

    @Before
    public void setUp() {
        game = TestGame.consentAndStart();
    }

    @After
    public void tearDown() throws Exception {
        TestGame.stop(game);
    }

    private static boolean success(String result) throws Exception {
        // Results are JSON with a boolean success field; getBoolean throws if the field is
        // missing.
        return new JSONObject(result).getBoolean("success");
    }

    /**
     * Asserts success, then returns the duration of the last vibration that the shadow vibrator
     * recorded.
     */
    private long vibrated(String result) throws Exception {
        assertTrue(success(result));
        return shadowOf((Vibrator) game.get().getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
    }

    @Test
    public void showToastShowsTheDecodedMessageAndRefusesAnEmptyOne() throws Exception {
        // The parameter is URL-decoded before it is shown: + becomes a space and %2B a plus, so
        // the tail reads " +10".
        assertTrue(success(SdkTool.ShowToast("%E9%87%91%E5%B8%81+%2B10")));
        TestGame.idle();
        assertEquals("金币 +10", ShadowToast.getTextOfLatestToast());

        // Decoding gives two spaces, which count as empty once trimmed.
        assertEquals("提示内容为空", TestGame.message(SdkTool.ShowToast("%20%20")));
    }

    @Test
    public void exitGameFinishesTheGame() throws Exception {
        assertTrue(success(SdkTool.ExitGame("")));
        assertTrue(game.get().isFinishing());
    }

    @Test
    public void channelAppIdAndOaId() {
        assertEquals("hwapk", SdkTool.GetChannel(""));
        assertEquals("com.game.iesdk", SdkTool.GetAppId(""));
        assertEquals("", SdkTool.GetOaId(""));
    }

    @Test
    public void nativeConfigCarriesTheStudioSettingsAndTheAppLabel() throws Exception {
        // Exactly eight fields: the studio settings, the package, the empty OAID, the channel, and
        // the app label again under weappName.
        JSONObject config = new JSONObject(SdkTool.GetNativeConfig(""));

        assertEquals("示例工作室", config.getString("softName"));
        assertEquals("2024SR1104009", config.getString("softNum"));
        assertEquals("样例工作室", config.getString("companyName"));
        assertEquals("contact@studio.example", config.getString("companyEmail"));
        assertEquals("com.game.iesdk", config.getString("packageName"));
        assertEquals("", config.getString("oaid"));
        assertEquals("hwapk", config.getString("apkChannel"));
        assertEquals("示例工作室", config.getString("weappName"));
        assertEquals(8, config.length());
    }

    @Test
    public void showPrivacyOpensThePolicyPage() throws Exception {
        assertTrue(success(SdkTool.ShowPrivacy("")));

        Intent intent = shadowOf(game.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://privacy.example/样例工作室/privacy.html?email=contact@studio.example", intent.getDataString());

        // When no activity can open the page, ShowPrivacy reports failure and also shows the same
        // toast as the launcher's link.
        shadowOf(game.get().getApplication()).checkActivities(true);
        assertEquals("隐私政策展示失败", TestGame.message(SdkTool.ShowPrivacy("")));
        assertEquals("显示隐私政策失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void vibrationUsesItsDefaultOrAGivenPositiveDuration() throws Exception {
        // Short defaults to 50 ms and long to 150 ms. A positive number replaces the default,
        // while 0 or non-numeric text keeps it: "200" gives 200, "0" gives 150 and "abc" gives 50.
        assertEquals(50L, vibrated(SdkTool.VibrationShort("")));
        assertEquals(150L, vibrated(SdkTool.VibrationLong("")));
        assertEquals(200L, vibrated(SdkTool.VibrationShort("200")));
        assertEquals(150L, vibrated(SdkTool.VibrationLong("0")));
        assertEquals(50L, vibrated(SdkTool.VibrationShort("abc")));
    }

    @Test
    public void everyCallWithoutALiveGameAnswersItsFailure() throws Exception {
        // Destroying the game clears the current activity, so each call that needs a page answers
        // with its own unavailable message.
        game.pause().stop().destroy();

        assertEquals("提示展示失败：当前页面不可用", TestGame.message(SdkTool.ShowToast("hi")));
        assertEquals("退出游戏失败：当前页面不可用", TestGame.message(SdkTool.ExitGame("")));
        assertEquals("", SdkTool.GetAppId(""));
        assertEquals("{}", SdkTool.GetNativeConfig(""));
        assertEquals("隐私政策展示失败：当前页面不可用", TestGame.message(SdkTool.ShowPrivacy("")));
        assertEquals("短震失败：当前页面不可用", TestGame.message(SdkTool.VibrationShort("")));
        assertEquals("长震失败：当前页面不可用", TestGame.message(SdkTool.VibrationLong("")));
        assertEquals("激励广告展示失败：当前页面不可用", TestGame.message(SdkTool.LoadRewardAds("")));
        assertEquals("插屏广告展示失败：当前页面不可用", TestGame.message(SdkTool.LoadInterstitialAds("")));
        assertEquals("原生广告展示失败：当前页面不可用", TestGame.message(SdkTool.LoadNativeAds("")));
        assertFalse(success(SdkTool.ShowBanner("")));
        // Hiding has nothing to remove and still reports success.
        assertTrue(success(SdkTool.ShowBanner("{\"isShowBanner\":false}")));
        // The game reads channel and OAID without a page.
        assertEquals("hwapk", SdkTool.GetChannel(""));
        // No toast at all, so the refused ShowToast displayed nothing.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void decodeParamKeepsAMalformedEscapeAsItCame() {
        // Only the surrounding spaces are removed; the bad escape comes back unchanged instead of
        // throwing.
        assertEquals("%zz", SdkTool.decodeParam(" %zz "));
    }
}
