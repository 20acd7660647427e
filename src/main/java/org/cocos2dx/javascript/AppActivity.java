/*
 * Tracks the live game activity in a static field so that SDK calls made outside it can find it.
 * onCreate sets the field; onDestroy first hands the activity to SdkTool, then clears the field
 * only if this instance is still the current one.
 */
package org.cocos2dx.javascript;

import android.os.Bundle;

import com.game.iesdk.SdkTool;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's activity: the Cocos2d-x engine runs the JS game in it, and the SDK bridge finds it
 * through getCurrentActivity while it is alive.
 */
public class AppActivity extends Cocos2dxActivity {

    private static AppActivity sCurrentActivity;

    public static AppActivity getCurrentActivity() {
        return sCurrentActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sCurrentActivity = this;
    }

    @Override
    protected void onDestroy() {
        // Handed over while still current, so the ad caches of this host are cleared.
        SdkTool.onHostActivityDestroy(this);
        // The identity check keeps a newer activity registered when it was created before this
        // older one is destroyed.
        if (sCurrentActivity == this) {
            sCurrentActivity = null;
        }
        super.onDestroy();
    }

    public void exitGame() {
        runOnUiThread(this::finishAndRemoveTask);
    }
}
