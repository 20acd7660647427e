/*
 * After the player accepts the privacy policy, binds HMS Core's express-splash service with the
 * application context. The connection object then makes the enableUserInfo call. A refused bind is
 * only logged, so the launch still goes on to the game.
 */
package com.game.iesdk;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Tells the channel (HUAWEI) about the user's choices.
 */
public class ChannelHelper {

    private static final String TAG = "ChannelHelper";
    private static final String ACTION_EX_SPLASH_SERVICE = "com.huawei.android.hms.ppskit.PPS_API_SERVICE";
    private static final String HMS_CORE_PACKAGE = "com.huawei.hwid";

    /**
     * Binds HMS Core's express-splash service once; the connection enables user info and unbinds.
     */
    public static void onPrivacyAgreed(Context context) {
        Context appContext = context.getApplicationContext();
        Intent intent = new Intent(ACTION_EX_SPLASH_SERVICE);
        intent.setPackage(HMS_CORE_PACKAGE);
        // bindService returns false when the system cannot find or bind the service. In that case
        // no connection callback ever runs.
        boolean bound = appContext.bindService(intent,
                new PrivacyPolicyActivity.ExSplashServiceConnection(appContext, true),
                Context.BIND_AUTO_CREATE);
        if (!bound) {
            Log.w(TAG, "极速开屏服务绑定失败");
        }
    }
}
