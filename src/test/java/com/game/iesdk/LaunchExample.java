/*
 * Resolves the launcher through the package manager instead of naming a class, so it follows
 * whatever the manifest declares. Each step is printed rather than asserted. A missing dialog,
 * agree button or started activity surfaces as a thrown exception.
 */
package com.game.iesdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: Robolectric plays the device. It launches what the manifest's LAUNCHER resolves to,
 * prints the privacy dialog, taps 同意 and shows the game activity that opens.
 * Run: mvn -B test -Dtest=LaunchExample
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchExample {

    @Test
    public void launch() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0).get(0);
        System.out.println("LAUNCHER -> " + info.activityInfo.name);
        Class<? extends Activity> launcherClass =
                Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        Activity launched = Robolectric.buildActivity(launcherClass, launcher).setup().get();

        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("Dialog shown: " + dialog.isShowing());
        print(dialog.getWindow().getDecorView(), "  ");

        TextView agree = TestGame.find(dialog.getWindow().getDecorView(), "同意");
        System.out.println("Tap 同意");
        agree.performClick();
        // Idling runs the main-thread work queued by the click, so the launcher has recorded the
        // next activity before it is read.
        shadowOf(Looper.getMainLooper()).idle();

        Intent next = shadowOf(launched).getNextStartedActivity();
        System.out.println("Started: " + next.getComponent().getClassName());
        System.out.println("Launcher finishing: " + launched.isFinishing());
        // Robolectric records started intents but does not launch them, so the game activity is
        // built and set up from the recorded intent by hand.
        Activity game = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                .setup().get();
        System.out.println("Game activity running: " + game + ", SdkTool.GetAppId -> " + SdkTool.GetAppId(""));
    }

    /**
     * A depth-first walk that prints every TextView with text. The indent is passed down
     * unchanged, so every level prints at the same depth.
     */
    private static void print(View view, String indent) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
