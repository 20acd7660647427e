/*
 * Robolectric tests of the privacy flow at launch: the dialog on first launch, agreeing,
 * declining, skipping the dialog once consent is stored, and the policy link. They also cover the
 * HMS Core notification when the service answers, returns no binder or refuses the bind. Consent
 * is read back from privacy_policy_prefs, and the channel call from a recording stub that the
 * shadow application hands to the bind. The next screen comes from the launcher's next started
 * activity.
 */
package com.game.iesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.huawei.hms.ads.ExSplashService;

import org.cocos2dx.javascript.AppActivity;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PrivacyPolicyActivityTest {

    /**
     * The expected policy page, compared with the whole data string of the VIEW intent.
     */
    private static final String PRIVACY_URL = "http://privacy.example/样例工作室/privacy.html?email=contact@studio.example";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the recording stub with each enableUserInfo argument, in call order.
     */
    private final List<Boolean> enableUserInfoCalls = new ArrayList<>();

    @After
    public void tearDown() throws Exception {
        TestGame.stop(null);
    }

    /** HMS Core's express-splash service, as the device would hand it to the bind. */
    private void provideExSplashService(IBinder binder) {
        // Uses the same action and package that ChannelHelper binds to, so that bind is answered
        // with the given binder.
        Intent intent = new Intent("com.huawei.android.hms.ppskit.PPS_API_SERVICE").setPackage("com.huawei.hwid");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName("com.huawei.hwid", "ExSplashService"), binder);
    }

    private ExSplashService.Stub recordingService() {
        // Because it is a local Stub, asInterface on it returns the stub itself.
        return new ExSplashService.Stub() {
            @Override
            public void enableUserInfo(boolean enable) {
                enableUserInfoCalls.add(enable);
            }
        };
    }

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    private static View dialogView() {
        return dialog().getWindow().getDecorView();
    }

    private boolean privacyAccepted() {
        // Reads the flag that the launcher stores on agreement; it is false when absent.
        return app.getSharedPreferences("privacy_policy_prefs", Context.MODE_PRIVATE).getBoolean("privacy_accepted", false);
    }

    @Test
    public void firstLaunchShowsThePrivacyDialog() {
        // With no stored consent, the launcher shows the dialog and starts nothing yet.
        Activity launcher = TestGame.launch().get();

        assertTrue(dialog().isShowing());
        assertNotNull(TestGame.find(dialogView(), "隐私政策"));
        assertNotNull(TestGame.find(dialogView(), "取消"));
        assertNotNull(TestGame.find(dialogView(), "同意"));
        assertNull(shadowOf(launcher).getNextStartedActivity());
    }

    @Test
    public void agreeStoresConsentTellsTheChannelInitialisesAdsAndOpensTheGame() {
        provideExSplashService(recordingService());
        Activity launcher = TestGame.launch().get();

        TestGame.find(dialogView(), "同意").performClick();
        // Idling lets the bind's connection callback run before the checks.
        TestGame.idle();

        assertTrue(privacyAccepted());
        // Agreeing writes both flags: the one in privacy_policy_prefs that the launcher reads, and
        // privacyPass in iesdk_prefs. It calls enableUserInfo(true) once and then releases the
        // connection.
        assertTrue(app.getSharedPreferences("iesdk_prefs", Context.MODE_PRIVATE).getBoolean("privacyPass", false));
        assertEquals(List.of(true), enableUserInfoCalls);
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        // The ads SDK is initialised before the game opens, and the launcher finishes behind it.
        assertTrue(SdkTool.sAdsInitialized);
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(launcher.isFinishing());
        // The ads SDK was initialised: a reward ad loads in the game that opened.
        TestGame.startGame(next);
        SdkTool.LoadRewardAds("");
        TestGame.idle();
        assertTrue(TestGame.scripts().get(TestGame.scripts().size() - 1).contains("callSuccess()"));
    }

    @Test
    public void cancelOrBackExitsWithoutStoringConsent() {
        Activity cancelled = TestGame.launch().get();
        // Cancel finishes the launcher at once and starts no next activity.
        TestGame.find(dialogView(), "取消").performClick();
        assertTrue(cancelled.isFinishing());
        assertNull(shadowOf(cancelled).getNextStartedActivity());

        Activity backed = TestGame.launch().get();
        // Back acts on key up only; the down event leaves the launcher running.
        dialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(backed.isFinishing());
        dialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(backed.isFinishing());

        assertFalse(privacyAccepted());
        // Neither path stores consent, initialises ads or binds the channel service.
        assertFalse(SdkTool.sAdsInitialized);
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void laterLaunchGoesStraightToTheGame() {
        // commit writes synchronously, so the flag is in place before the launcher reads it.
        app.getSharedPreferences("privacy_policy_prefs", Context.MODE_PRIVATE).edit().putBoolean("privacy_accepted", true).commit();

        Activity launcher = TestGame.launch().get();

        // With consent already stored there is no dialog; ads are initialised and the game starts
        // directly.
        assertNull(dialog());
        assertTrue(SdkTool.sAdsInitialized);
        assertEquals(AppActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void policyLinkOpensThePolicyPageOrToastsWithoutBrowser() {
        Activity launcher = TestGame.launch().get();
        // The policy text is the second child of the title's parent. Its single clickable span
        // must cover exactly the bracketed policy title.
        TextView content = (TextView) ((ViewGroup) TestGame.find(dialogView(), "隐私政策").getParent()).getChildAt(1);
        Spanned text = (Spanned) content.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(1, links.length);
        assertEquals("《隐私政策》", text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());

        links[0].onClick(content);
        Intent view = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(PRIVACY_URL, view.getData().toString());

        // checkActivities(true) makes starting an activity that nothing resolves throw, as on a
        // device with no browser. The click then toasts the failure and leaves the dialog up.
        shadowOf(app).checkActivities(true);
        links[0].onClick(content);
        assertEquals("显示隐私政策失败", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog().isShowing());
    }

    @Test
    public void channelNotificationErrorsDoNotStopTheGame() throws Exception {
        // The service answers across processes: the call goes through the proxy and the parcel.
        ExSplashService.Stub service = recordingService();
        provideExSplashService(new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws android.os.RemoteException {
                // Delegating to transact makes the stub run onTransact, so the descriptor check
                // and the int-encoded boolean are exercised.
                return service.transact(code, data, reply, flags);
            }
        });
        ChannelHelper.onPrivacyAgreed(app);
        TestGame.idle();
        assertEquals(List.of(true), enableUserInfoCalls);

        // No binder: nothing to sync, the connection is released.
        provideExSplashService(null);
        ChannelHelper.onPrivacyAgreed(app);
        TestGame.idle();
        // Two released connections, one from each of the two calls so far.
        assertEquals(2, shadowOf(app).getUnboundServiceConnections().size());

        // HMS Core refuses the bind: it is logged and the player still reaches the game.
        shadowOf(app).declareActionUnbindable("com.huawei.android.hms.ppskit.PPS_API_SERVICE");
        Activity launcher = TestGame.launch().get();
        TestGame.find(dialogView(), "同意").performClick();
        assertEquals(List.of("极速开屏服务绑定失败"), TestGame.logs("ChannelHelper"));
        assertEquals(AppActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }
}
