/*
 * Static entry points for the game's JavaScript layer, plus a few helpers for native code. The
 * JS-callable methods take one string argument and return a string, mostly the JSON built by
 * buildResult. Most of them fetch the current AppActivity through getHostActivity and return a
 * failure result when it is null. Ad loading and banners are handed to AdTool, and reward outcomes
 * go back to JS through notifyRewardResult. State shared between calls is the static
 * sAdsInitialized flag and the static Constant fields, such as DEBUG, which SetIsDebug writes.
 */
package com.game.iesdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class SdkTool {

    private static final String TAG = "SdkTool";
    public static final String MSG_ACTIVITY_UNAVAILABLE = "当前页面不可用";
    private static final String ACTION_SHORT_VIBRATE = "短震";
    private static final String ACTION_LONG_VIBRATE = "长震";

    /**
     * 广告模块初始化状态标记，用于幂等控制。
     */
    public static volatile boolean sAdsInitialized = false;

    public static final class AdStateRequest {
        public boolean isShow;
        public String position;
        public boolean preloadOnly;
        public boolean wuchu;
        public String adId;
    }

    /**
     * Synchronized together with the volatile flag, so concurrent first calls set the flag only
     * once. Later calls only log and return.
     */
    public static synchronized void initAdsIfNeeded(Context context) {
        if (sAdsInitialized) {
            Log.i(TAG, "广告SDK已完成初始化标记");
            return;
        }
        if (context == null) {
            Log.w(TAG, "广告SDK初始化失败：上下文为空");
            return;
        }
        // The flag is set before the activity lookups, so a call made while no page is available
        // still counts as the one initialization.
        sAdsInitialized = true;
        Log.i(TAG, "广告SDK初始化标记完成");

        AppActivity appActivity = AppActivity.getCurrentActivity();
        if (appActivity == null) {
            return;
        }

        if (isActivityUnavailable(appActivity)) {
            return;
        }
    }

    /**
     * True for null or for an activity that is finishing or destroyed. Callers use it to avoid
     * touching a page that is going away.
     */
    public static boolean isActivityUnavailable(Activity activity) {
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }

    /**
     * May return null. Every caller checks for null itself, except GetNativeConfig, which relies
     * on its catch block.
     */
    public static AppActivity getHostActivity() {
        AppActivity activity = AppActivity.getCurrentActivity();
        if (activity == null) {
            Log.w(TAG, "当前未获取到游戏页面");
        }
        return activity;
    }

    public static String ShowToast(String json) {
        AppActivity appActivity = getHostActivity();
        // Decoding happens before the null-page check. For example, "hello%20world" becomes "hello
        // world", and null input becomes an empty message.
        String message = decodeParam(json);
        if (appActivity == null) {
            return buildResult(false, false, "提示展示失败：当前页面不可用");
        }
        if (TextUtils.isEmpty(message)) {
            return buildResult(false, false, "提示内容为空");
        }
        // The toast is posted to the UI thread, so the success result is returned before the toast
        // actually shows.
        appActivity.runOnUiThread(() -> {
            Toast.makeText(appActivity, message, Toast.LENGTH_SHORT).show();
            Log.i(TAG, "已显示提示：" + message);
        });
        return buildResult(true, false, "已显示提示");
    }


    /**
     * 供JS调用：退出游戏
     */
    public static String ExitGame(String json) {
        AppActivity appActivity = getHostActivity();
        if (appActivity == null) {
            return buildResult(false, false, "退出游戏失败：当前页面不可用");
        }
        Log.d(TAG, "JS发起退出游戏");
        appActivity.exitGame();
        return buildResult(true, false, "已发起退出流程");
    }

    /**
     * Only the exact string "1" turns debug on. Null, "true" or "0" all turn it off. Always
     * returns an empty string.
     */
    public static String SetIsDebug(String json) {
        if ("1".equals(json)) {
            Constant.DEBUG = true;
        } else {
            Constant.DEBUG = false;
        }
        Log.i(TAG, "SetIsDebug"+Constant.DEBUG);
        Log.i(TAG, "SetIsDebug"+json);
        return "";
    }

    /**
     * These four ad methods pass the raw, undecoded argument to AdTool and return its result
     * unchanged.
     */
    public static String LoadRewardAds(String json) {
       return AdTool.LoadRewardAds(json);
    }

    public static String LoadNativeAds(String json) {
        return AdTool.LoadNativeAds(json);
    }

    public static String LoadInterstitialAds(String json) {
       return AdTool.LoadInterstitialAds(json);
    }

    public static String ShowBanner(String json) {
       return AdTool.ShowBanner(json);
    }

    /**
     * 供JS调用：获取渠道
     */
    public static String GetChannel(String json) {
        return Constant.Channel;
    }


    /**
     * 供JS调用：应用AppId
     */
    public static String GetAppId(String json) {
        // Returns the package name as the app id. When no page is available, it returns an empty
        // string rather than a JSON failure.
        AppActivity appActivity = getHostActivity();
        if (appActivity == null) {
            return "";
        }
        Log.i(TAG, appActivity.getPackageName() + "获取包名");
        return appActivity.getPackageName();
    }

    /**
     * 供JS调用：获取oaId
     */
    public static String GetOaId(String json) {
        return "";
    }

    /**
     * 供JS调用：显示隐私政策
     */
    public static String ShowPrivacy(String json) {
        AppActivity appActivity = getHostActivity();
        if (appActivity == null) {
            return buildResult(false, false, "隐私政策展示失败：当前页面不可用");
        }
        // The URL is built by simple concatenation, so the Constant values must already be
        // URL-safe. The email is not encoded here.
        String url = Constant.PrivacyUrl + Constant.CompanyName + "/privacy.html" + "?email=" + Constant.CompanyEmail;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // When no installed app can handle ACTION_VIEW for this URI, startActivity throws
        // ActivityNotFoundException. The user then sees a toast, and JS gets a failure result.
        try {
            appActivity.startActivity(intent);
            return buildResult(true, false, "已打开隐私政策");
        } catch (ActivityNotFoundException e) {
            Toast.makeText(appActivity, "显示隐私政策失败", Toast.LENGTH_SHORT).show();
            Log.w(TAG, "隐私政策页面打开失败", e);
            return buildResult(false, false, "隐私政策展示失败");
        }
    }

    /**
     * 供JS调用：点击震动
     */
    public static String VibrationLong(String json) {
        // A 150 ms default, used when JS passes no positive whole number of milliseconds.
        return vibrate(json, 150L, ACTION_LONG_VIBRATE);
    }

    /**
     * 供JS调用：点击震动
     */
    public static String VibrationShort(String json) {
        // A 50 ms default, with the same override rules as the long vibration.
        return vibrate(json, 50L, ACTION_SHORT_VIBRATE);
    }

    /**
     * 供JS调用：获取原生独立配置
     */
    public static String GetNativeConfig(String json) {
        // If no page is available, the package-name call throws a NullPointerException, which the
        // catch turns into "{}". Any other failure also yields "{}".
        try {
            AppActivity appActivity = getHostActivity();
            Log.i(TAG, appActivity.getPackageName() + "获取包名");
            JSONObject nativeConfig = new JSONObject();
            nativeConfig.put("softName", Constant.SoftName);
            nativeConfig.put("softNum", Constant.SoftNum);
            nativeConfig.put("companyName", Constant.CompanyName);
            nativeConfig.put("companyEmail", Constant.CompanyEmail);
            nativeConfig.put("packageName", appActivity.getPackageName());
            nativeConfig.put("oaid", "");
            nativeConfig.put("apkChannel", Constant.Channel);
            PackageManager packageManager = appActivity.getPackageManager();
            ApplicationInfo applicationInfo = appActivity.getApplicationContext().getApplicationInfo();
            String label = applicationInfo.loadLabel(packageManager).toString();
            nativeConfig.put("weappName", label);
            Log.i(TAG, "原生配置：" + nativeConfig.toString());
            return nativeConfig.toString();
        } catch (Exception e) {
            return "{}";
        }
    }

    /**
     * Example: buildResult(true, false, null) gives
     * {"success":true,"isReward":false,"message":""}.
     */
    public static String buildResult(boolean success, boolean isReward, String message) {
        JSONObject result = new JSONObject();
        try {
            result.put("success", success);
            result.put("isReward", isReward);
            result.put("message", message == null ? "" : message);
        } catch (JSONException e) {
            Log.w(TAG, "拼接返回结果失败", e);
            // This fallback keeps the same keys but drops the message, so JS can still parse the
            // result.
            return "{\"success\":" + success + ",\"isReward\":" + isReward + ",\"message\":\"\"}";
        }
        return result.toString();
    }

    /**
     * Null gives an empty string. URLDecoder also turns '+' into a space. If decoding fails, the
     * raw value, trimmed, is returned instead.
     */
    public static String decodeParam(String value) {
        if (value == null) {
            return "";
        }
        try {
            return URLDecoder.decode(value, StandardCharsets.UTF_8.name()).trim();
        } catch (Exception e) {
            Log.w(TAG, "参数按UTF-8解码失败，改用原始参数", e);
            return value.trim();
        }
    }
    /**
     * 回调JS激励广告观看状态
     */
    public static void notifyRewardResult(boolean rewarded, String errorMessage) {
        // This is only logged and not reported back, because JS cannot be reached without a live
        // page.
        Cocos2dxActivity cocos2dxActivity = getHostActivity();
        if (cocos2dxActivity == null || isActivityUnavailable(cocos2dxActivity)) {
            String errorMsg = TextUtils.isEmpty(errorMessage) ? MSG_ACTIVITY_UNAVAILABLE : errorMessage;
            Log.w(TAG, "激励视频结果回调失败：" + errorMsg);
            return;
        }
        // Only one of callSuccess or callFail is invoked. Both are then cleared, so a repeated
        // notification calls nothing. The script does nothing when window.SdkToolBase is missing.
        String script = rewarded
                ? "(function(){if(!window.SdkToolBase){return;}window.SdkToolBase.callSuccess&&window.SdkToolBase.callSuccess();window.SdkToolBase.callSuccess=null;window.SdkToolBase.callFail=null;})()"
                : "(function(){if(!window.SdkToolBase){return;}window.SdkToolBase.callFail&&window.SdkToolBase.callFail();window.SdkToolBase.callSuccess=null;window.SdkToolBase.callFail=null;})()";
        // The script is queued onto the Cocos GL thread, where the JS engine runs. Errors from
        // evaluating it are logged, not thrown.
        cocos2dxActivity.runOnGLThread(() -> {
            try {
                Cocos2dxJavascriptJavaBridge.evalString(script);
                Log.i(TAG, rewarded ? "已回调JS激励成功" : "已回调JS激励失败");
            } catch (Exception e) {
                Log.w(TAG, "激励视频结果回调JS异常", e);
            }
        });
    }

    /**
     * Lets ads be torn down only for the page that is current.
     */
    public static void onHostActivityDestroy(Activity activity) {
        if (activity == null) {
            return;
        }
        AppActivity currentActivity = AppActivity.getCurrentActivity();
        // An activity other than the current one is ignored. When no current activity is recorded,
        // the call still goes ahead and passes that null on to AdTool.
        if (currentActivity != null && currentActivity != activity) {
            return;
        }
        AdTool.onHostActivityDestroy(currentActivity);
    }

    /**
     * Checks the page, the vibrator service and the vibration hardware in that order. Each failure
     * returns its own message, and only after all three pass is the duration parsed.
     */
    private static String vibrate(String json, long defaultDuration, String actionName) {
        AppActivity appActivity = getHostActivity();
        if (appActivity == null || isActivityUnavailable(appActivity)) {
            return buildResult(false, false, actionName + "失败：当前页面不可用");
        }
        Vibrator vibrator = (Vibrator) appActivity.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null) {
            Log.w(TAG, actionName + "失败：未获取到震动服务");
            return buildResult(false, false, actionName + "失败：设备不支持震动");
        }
        if (!vibrator.hasVibrator()) {
            Log.w(TAG, actionName + "失败：当前设备不支持震动");
            return buildResult(false, false, actionName + "失败：设备不支持震动");
        }
        // The duration comes from the decoded argument. For example, "80" gives 80 ms, while "0",
        // "-5", "abc" or an empty string all keep the default.
        long duration = defaultDuration;
        String validJson = decodeParam(json);
        if (!TextUtils.isEmpty(validJson)) {
            try {
                long parsedDuration = Long.parseLong(validJson);
                if (parsedDuration > 0) {
                    duration = parsedDuration;
                } else {
                    Log.w(TAG, actionName + "时长无效，使用默认时长：" + validJson);
                }
            } catch (NumberFormatException e) {
                Log.w(TAG, actionName + "时长解析失败，使用默认时长：" + validJson, e);
            }
        }
        try {
            // VibrationEffect exists from API 26 (O) onward. Older devices use the deprecated
            // vibrate(long) overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                vibrator.vibrate(duration);
            }
            Log.i(TAG, "已触发" + actionName + "，时长" + duration + "ms");
            return buildResult(true, false, "已触发" + actionName);
        } catch (Exception e) {
            Log.w(TAG, actionName + "失败", e);
            return buildResult(false, false, actionName + "失败：" + e.getMessage());
        }
    }


}
