/*
 * Gates entry to the game behind privacy consent. On creation it reads a stored consent flag: if
 * true it starts the game at once, otherwise it shows a non-cancelable dialog, built in code, with
 * a tappable link to the hosted policy page and Cancel and Agree buttons. Agree stores consent
 * locally and through IESdkUtil, notifies ChannelHelper, then startGame initialises the SDKs and
 * ads and hands over to AppActivity, finishing this activity. Cancel and the back key close the
 * whole task. The nested service connection sends a user-info switch to the ExSplashService binder
 * once connected and then unbinds straight away.
 */
package com.game.iesdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.hms.ads.ExSplashService;

import org.cocos2dx.javascript.AppActivity;

public class PrivacyPolicyActivity extends Activity {
    /**
     * Also used by the static nested connection class for its log lines.
     */
    private static final String TAG = "PrivacyPolicyActivity";

    /**
     * Stays null when consent was already stored; otherwise onDestroy and both buttons use it to
     * close the window.
     */
    private Dialog privacyDialog;

    private static final String PRIVACY_PREFS = "privacy_policy_prefs";
    /**
     * This class only ever writes true under this key, so it never clears a stored consent.
     */
    private static final String KEY_PRIVACY_ACCEPTED = "privacy_accepted";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing key reads as false, so on first launch the dialog is shown.
        if (hasAcceptedPrivacyPolicy()) {
            startGame();
        } else {
            showPrivacyPolicyDialog();
        }
    }

    @Override
    protected void onDestroy() {
        // 防止隐私弹窗窗口泄漏
        if (privacyDialog != null && privacyDialog.isShowing()) {
            privacyDialog.dismiss();
        }
        super.onDestroy();
    }

    private boolean hasAcceptedPrivacyPolicy() {
        SharedPreferences prefs = getSharedPreferences(PRIVACY_PREFS, MODE_PRIVATE);
        return prefs.getBoolean(KEY_PRIVACY_ACCEPTED, false);
    }

    private void savePrivacyPolicyAccepted() {
        SharedPreferences prefs = getSharedPreferences(PRIVACY_PREFS, MODE_PRIVATE);
        // apply writes to disk in the background, but the in-memory preferences return true at
        // once, so a later check in the same process already sees consent.
        prefs.edit().putBoolean(KEY_PRIVACY_ACCEPTED, true).apply();
        // Consent is recorded locally first, then mirrored to IESdkUtil, and only then reported to
        // the channel.
        IESdkUtil.getInstance().putBoolean("privacyPass", true);
        // 通知渠道隐私政策已同意
        ChannelHelper.onPrivacyAgreed(this);
    }

    private void showPrivacyPolicyDialog() {
        privacyDialog = new Dialog(this);
        privacyDialog.setContentView(createDialogContent());

        // Because the dialog cannot be cancelled, the key listener below is the only response to
        // the back key while the dialog is shown.
        privacyDialog.setCancelable(false);
        privacyDialog.setCanceledOnTouchOutside(false);
        privacyDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Acting only on ACTION_UP runs exitApp once per press instead of on both key-down
                // and key-up; every other key returns false so default handling continues.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    exitApp();
                    return true;
                }
                return false;
            }
        });

        privacyDialog.show();
        // Styling runs after show so that the window layout set here applies to the dialog as
        // displayed.
        applyDialogStyle();
    }

    private void applyDialogStyle() {
        if (privacyDialog.getWindow() != null) {
            // A transparent window background lets the rounded white GradientDrawable of the
            // content show its corners.
            privacyDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            DisplayMetrics dm = getResources().getDisplayMetrics();
            // Width is 72% of the screen, clamped to 320–520dp; e.g. a 1080px screen at density 3
            // gives 777px, max 1560, min 960, so the result is 960.
            int width = (int) (dm.widthPixels * 0.72f);
            int maxWidth = dpToPx(520);
            int minWidth = dpToPx(320);
            if (width > maxWidth) {
                width = maxWidth;
            }
            if (width < minWidth) {
                width = minWidth;
            }
            privacyDialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Builds a vertical stack of title, message, a 1dp horizontal rule, and a row holding Cancel,
     * a 1dp vertical rule and Agree.
     */
    private View createDialogContent() {
        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        int dp24 = dpToPx(24);
        int dp20 = dpToPx(20);
        container.setPadding(dp24, dp20, dp24, dpToPx(12));

        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.WHITE);
        bg.setCornerRadius(dpToPx(12));
        container.setBackground(bg);

        TextView title = new TextView(this);
        title.setText("隐私政策");
        title.setTextColor(Color.BLACK);
        title.setTextSize(20f);
        container.addView(title);

        TextView content = createContentView();
        LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        contentParams.topMargin = dpToPx(12);
        container.addView(content, contentParams);

        View divider = new View(this);
        divider.setBackgroundColor(Color.parseColor("#DDDDDD"));
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(1));
        dividerParams.topMargin = dpToPx(20);
        container.addView(divider, dividerParams);

        LinearLayout buttonRow = new LinearLayout(this);
        buttonRow.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams buttonRowParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonRowParams.topMargin = dpToPx(4);
        container.addView(buttonRow, buttonRowParams);

        TextView cancel = createActionButton("取消");
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (privacyDialog != null) {
                    privacyDialog.dismiss();
                }
                // Cancel closes the dialog and then the task, without storing anything, so the
                // dialog appears again on the next launch.
                exitApp();
            }
        });

        View verticalDivider = new View(this);
        verticalDivider.setBackgroundColor(Color.parseColor("#DDDDDD"));

        TextView agree = createActionButton("同意");
        agree.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (privacyDialog != null) {
                    privacyDialog.dismiss();
                }
                // Consent is stored and the channel notified before any SDK is initialised in
                // startGame.
                savePrivacyPolicyAccepted();
                startGame();
            }
        });

        // Zero width with weight 1 splits the row evenly between the two buttons around the fixed
        // 1dp divider.
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1f);
        buttonRow.addView(cancel, buttonParams);
        buttonRow.addView(verticalDivider, new LinearLayout.LayoutParams(dpToPx(1), dpToPx(44)));
        buttonRow.addView(agree, buttonParams);

        return container;
    }

    private TextView createContentView() {
        TextView content = new TextView(this);
        content.setText(createPrivacyText());
        content.setTextColor(Color.BLACK);
        content.setTextSize(16f);
        // 1.4 is a line-height multiplier with no extra spacing added.
        content.setLineSpacing(0f, 1.4f);
        content.setGravity(Gravity.START);
        // LinkMovementMethod is what delivers taps to the ClickableSpan; without it the link text
        // cannot be clicked. The transparent highlight hides the tint on press.
        content.setMovementMethod(LinkMovementMethod.getInstance());
        content.setHighlightColor(Color.TRANSPARENT);
        return content;
    }

    private CharSequence createPrivacyText() {
        String prefix = "欢迎使用本游戏。为了更好地保护你的个人信息，请先阅读并同意";
        String privacyTitle = "《隐私政策》";
        String suffix = "。点击链接可查看完整内容，同意后继续进入游戏；取消将退出游戏。";
        SpannableStringBuilder builder = new SpannableStringBuilder(prefix);
        // The span runs from the end of prefix for the length of privacyTitle, so only its six
        // characters are clickable, not the suffix.
        int start = builder.length();
        builder.append(privacyTitle);
        builder.append(suffix);
        builder.setSpan(new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Overrides the default link colour so the link stays black and is marked only by
                // its underline.
                ds.setColor(Color.BLACK);
                ds.setUnderlineText(true);
            }

            @Override
            public void onClick(View widget) {
                openPrivacyPolicyPage();
            }
        }, start, start + privacyTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return builder;
    }

    private TextView createActionButton(String text) {
        TextView button = new TextView(this);
        button.setText(text);
        button.setTextColor(Color.BLACK);
        button.setTextSize(17f);
        button.setGravity(Gravity.CENTER);
        button.setPadding(0, dpToPx(12), 0, dpToPx(12));
        return button;
    }

    private void openPrivacyPolicyPage() {
        // The address takes the form PrivacyUrl, then CompanyName, then "/privacy.html?email=" and
        // CompanyEmail, joined as-is.
        String url = Constant.PrivacyUrl
                + Constant.CompanyName
                + "/privacy.html?email="
                + Constant.CompanyEmail;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "显示隐私政策失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs only after consent is stored or was already stored; SDK setup and ad setup both finish
     * before the game activity starts.
     */
    private void startGame() {
        GameApplication.InitSdk();
        SdkTool.initAdsIfNeeded(getApplicationContext());
        openGameActivity();
    }

    private void openGameActivity() {
        Intent intent = new Intent(this, AppActivity.class);
        startActivity(intent);
        // Finishing removes this activity from the back stack, so leaving AppActivity never
        // returns to the consent screen.
        finish();
    }

    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel; e.g. 1dp at density 1.5 gives
        // 1.5 + 0.5 = 2px.
        return (int) (dp * density + 0.5f);
    }

    private void exitApp() {
        // Finishes this activity and also removes the task from the recent-apps list.
        finishAndRemoveTask();
    }

    @Override
    public void onBackPressed() {
        exitApp();
    }

    /**
     * Single-use connection: it keeps a Context for unbinding and the user-info switch to send,
     * and unbinds itself after its first connection.
     */
    static final class ExSplashServiceConnection implements ServiceConnection {
        private final Context context;
        private final boolean enableUserInfo;

        ExSplashServiceConnection(Context appContext, boolean enableUserInfo) {
            this.context = appContext;
            this.enableUserInfo = enableUserInfo;
        }

        /**
         * Any exception from unbindService, for example when not bound, is logged rather than
         * thrown, so a failed unbind cannot crash the callback.
         */
        private void safeUnbind() {
            try {
                context.unbindService(this);
            } catch (Exception e) {
                Log.w(TAG, "解绑极速开屏服务失败", e);
            }
        }

        /**
         * Returns true only when the binder yields an interface and the remote call completes; a
         * null interface or any exception gives false.
         */
        private boolean syncPrivacyConsent(IBinder service, boolean enableUserInfo) {
            try {
                ExSplashService splashService = ExSplashService.Stub.asInterface(service);
                if (splashService == null) {
                    Log.w(TAG, "极速开屏服务接口为空");
                    return false;
                }
                // 把用户信息开关同步给极速开屏服务
                splashService.enableUserInfo(enableUserInfo);
                return true;
            } catch (Exception e) {
                Log.w(TAG, "同步极速开屏隐私状态失败", e);
                return false;
            }
        }

        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i(TAG, "极速开屏服务已连接");
            // A null binder cannot be wrapped, so the connection is released without any sync.
            if (service == null) {
                safeUnbind();
                return;
            }
            try {
                boolean synced = syncPrivacyConsent(service, enableUserInfo);
                Log.i(TAG, "已同步隐私同意状态到极速开屏服务: " + synced
                        + ", enableUserInfo=" + enableUserInfo);
            } finally {
                // Runs whether or not the sync succeeded, so the binding lasts only long enough to
                // send the switch.
                safeUnbind();
            }
        }

        public void onServiceDisconnected(ComponentName name) {
            // Only logs; nothing rebinds after a disconnect.
            Log.i(TAG, "极速开屏服务已断开");
        }
    }
}
