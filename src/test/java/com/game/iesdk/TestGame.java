/*
 * Test helpers that drive the app under Robolectric the way a user does: launch the privacy
 * activity, tap the consent button in its dialog, then start the game activity from the intent
 * that the launcher fired. Results are read back from Robolectric's captured log, which holds the
 * scripts the JS bridge is given, and from the view tree by exact text. Work posted to the main
 * looper takes effect only after idle(), and time-based logic is moved on with advance(). stop()
 * must run after each test, because the cooldowns and flags it resets are static and live on
 * across activities.
 */
package com.game.iesdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.cocos2dx.javascript.AppActivity;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Starts the app as a user does and reads what it did. */
final class TestGame {

    static ActivityController<PrivacyPolicyActivity> launch() {
        // A device has been up for a while: elapsedRealtime is far past the 2 s and 30 s gaps.
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
        // setup() takes the activity through create, start, resume and visible, so anything it
        // shows on start is already up when the caller looks.
        return Robolectric.buildActivity(PrivacyPolicyActivity.class).setup();
    }

    /** Launches the app, taps 同意 and starts the game activity that the launcher opens. */
    static ActivityController<AppActivity> consentAndStart() {
        Activity launcher = launch().get();
        // Throws NullPointerException if no dialog was shown or no view in it has exactly this
        // text.
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "同意").performClick();
        // The click's effects may be posted to the main looper, so the looper is drained before
        // the started intent is read.
        idle();
        // getNextStartedActivity hands back the launcher's queued intent and removes it from the
        // queue, so it can be read only once.
        return startGame(shadowOf(launcher).getNextStartedActivity());
    }

    static ActivityController<AppActivity> startGame(Intent intent) {
        return Robolectric.buildActivity(AppActivity.class, intent).setup();
    }

    /** Destroys the game activity, and clears the close cooldowns, which outlive it by design. */
    static void stop(ActivityController<AppActivity> game) throws Exception {
        // Skipping a null or already destroyed controller lets stop run from teardown even when a
        // test never started the game or already closed it.
        if (game != null && !game.get().isDestroyed()) {
            game.pause().stop().destroy();
        }
        // These names must match AdTool's private static fields; after a rename getDeclaredField
        // throws NoSuchFieldException and every test teardown fails.
        for (String name : new String[] {"sNativeInterstitialLastCloseTimeMs", "sBannerLastCloseTimeMs", "sLastBannerLoadTimeMs"}) {
            Field field = AdTool.class.getDeclaredField(name);
            field.setAccessible(true);
            // A null target works because the fields are static; zero puts the last close or load
            // far before the advanced clock, so no cooldown is in force.
            field.setLong(null, 0L);
        }
        SdkTool.sAdsInitialized = false;
        Constant.DEBUG = false;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void advance(long seconds) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds));
    }

    static String message(String result) throws Exception {
        // Throws JSONException when the result is not a JSON object or has no "message" string.
        return new JSONObject(result).getString("message");
    }

    /** The messages logged under a tag, oldest first. */
    static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // Keeps INFO, WARN, ERROR and ASSERT entries (levels 4 to 7) and drops VERBOSE and
            // DEBUG.
            if (item.type >= Log.INFO) {
                messages.add(item.msg);
            }
        }
        return messages;
    }

    /** The scripts handed to the game's JS engine. */
    static List<String> scripts() {
        return logs("Cocos2dxJavascriptJavaBridge");
    }

    static TextView find(View view, String text) {
        // contentEquals needs the whole text to match, so "同意" does not match a view showing
        // "不同意".
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        // Searches depth first in child order and returns the first match; null means no view in
        // the tree matched.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private TestGame() {
    }
}
