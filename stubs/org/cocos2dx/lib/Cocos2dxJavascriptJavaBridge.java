/*
 * Stand-in for the Cocos2d-x engine's JS bridge (the engine is not rebuilt): with no JS engine
 * here it logs, under its own tag, the script that it would evaluate.
 */
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxJavascriptJavaBridge {

    private static final String TAG = "Cocos2dxJavascriptJavaBridge";

    public static void evalString(String value) {
        // The engine's evalString is native and returns an int.
        Log.i(TAG, value);
    }
}
