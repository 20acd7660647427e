/*
 * Stand-in for the Cocos2d-x engine's activity (the engine is not rebuilt): it runs no renderer,
 * and the work queued for the GL thread runs on the main looper instead.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Cocos2dxActivity extends Activity {

    public void runOnGLThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
