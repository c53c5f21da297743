/*
 * Stand-in for Aliyun one-key login's PhoneNumberAuthHelper (com.mobile.auth.gatewayauth): behaves
 * as a phone with a SIM, whose number is what TelephonyManager.getLine1Number() reports.
 *
 * Results reach the TokenResultListener as TokenRet JSON, posted to the main looper:
 * - checkEnvAvailable: 600024 (onTokenSuccess) when the device reports a number, else 600008
 *   (onTokenFailed).
 * - getLoginToken: shows the login page, a Dialog with the registered XML layout, the masked number
 *   and a login button (tagged LOGIN_BTN_TAG), then reports 600001. Pressing the button reports
 *   600000 with a token; cancelling the dialog (back) reports 700000 (onTokenFailed).
 *
 * Token format: "ali-" + number + "-" + 16 hex digits (random), so the server reads the number as
 * token.substring(4, token.lastIndexOf('-')).
 */
package com.mobile.auth.gatewayauth;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mobile.auth.gatewayauth.model.TokenRet;

import java.security.SecureRandom;

public class PhoneNumberAuthHelper {

    private static final String TAG = "PhoneNumberAuthHelper";

    /** Tag of the login button on the login page, for findViewWithTag. */
    public static final String LOGIN_BTN_TAG = "ali_login_btn";

    private static PhoneNumberAuthHelper sInstance;

    private Context mContext;
    private TokenResultListener mListener;
    private String mAuthKey;
    private AuthRegisterXmlConfig mXmlConfig;
    private AuthUIConfig mUIConfig;
    private Dialog mLoginPage;

    /** One helper; each call replaces its context and listener. */
    public static synchronized PhoneNumberAuthHelper getInstance(Context context, TokenResultListener listener) {
        if (sInstance == null) {
            sInstance = new PhoneNumberAuthHelper();
        }
        sInstance.mContext = context.getApplicationContext();
        sInstance.mListener = listener;
        return sInstance;
    }

    public void setAuthSDKInfo(String authKey) {
        mAuthKey = authKey;
    }

    /** type 2 = login; the answer is the same for any type. */
    public void checkEnvAvailable(int type) {
        Log.d(TAG, "checkEnvAvailable type=" + type + " key=" + mAuthKey);
        if (TextUtils.isEmpty(readNumber())) {
            deliver(false, new TokenRet("600008", "本机未读到手机号码", null));
        } else {
            deliver(true, new TokenRet("600024", "本机支持一键登录", null));
        }
    }

    /** The number is read at once, so the timeout is never reached. */
    public void getLoginToken(Context context, int timeoutMs) {
        final String number = readNumber();
        if (TextUtils.isEmpty(number)) {
            deliver(false, new TokenRet("600008", "本机未读到手机号码", null));
            return;
        }
        quitLoginPage();
        AuthUIConfig ui = mUIConfig != null ? mUIConfig : new AuthUIConfig.Builder().create();
        FrameLayout page = new FrameLayout(context);
        if (mXmlConfig != null) {
            View custom = LayoutInflater.from(context).inflate(mXmlConfig.mLayoutId, page, false);
            page.addView(custom);
            mXmlConfig.mDelegate.setRootViewAndContext(custom, context);
            mXmlConfig.mDelegate.onViewCreated(custom);
        }
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        TextView numberView = new TextView(context);
        numberView.setText(mask(number));
        numberView.setTextSize(TypedValue.COMPLEX_UNIT_SP, ui.mNumberSize);
        box.addView(numberView);
        Button loginBtn = new Button(context);
        loginBtn.setTag(LOGIN_BTN_TAG);
        loginBtn.setText(ui.mLogBtnText);
        loginBtn.setTextColor(ui.mLogBtnTextColor);
        int btnBg = drawableId(context, ui.mLogBtnBackgroundPath);
        if (btnBg != 0) {
            loginBtn.setBackgroundResource(btnBg);
        }
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String token = "ali-" + number + "-" + String.format("%016x", new SecureRandom().nextLong());
                deliver(true, new TokenRet("600000", "获取token成功", token));
            }
        });
        box.addView(loginBtn);
        page.addView(box, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(page);
        Window window = dialog.getWindow();
        int pageBg = drawableId(context, ui.mPageBackgroundPath);
        if (pageBg != 0) {
            window.setBackgroundDrawableResource(pageBg);
        }
        if (ui.mDialogWidth > 0 && ui.mDialogHeight > 0) {
            float density = context.getResources().getDisplayMetrics().density;
            window.setLayout((int) (ui.mDialogWidth * density + 0.5f), (int) (ui.mDialogHeight * density + 0.5f));
        }
        window.setGravity(ui.mDialogBottom ? Gravity.BOTTOM : Gravity.CENTER);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                mLoginPage = null;
                deliver(false, new TokenRet("700000", "用户取消登录", null));
            }
        });
        mLoginPage = dialog;
        dialog.show();
        deliver(true, new TokenRet("600001", "唤起授权页成功", null));
    }

    /** No-op: the stand-in's page shows no loading spinner. */
    public void hideLoginLoading() {
    }

    /** Closes the login page, if open, without a callback. */
    public void quitLoginPage() {
        if (mLoginPage != null) {
            mLoginPage.dismiss();
            mLoginPage = null;
        }
    }

    public void removeAuthRegisterXmlConfig() {
        mXmlConfig = null;
    }

    public void addAuthRegisterXmlConfig(AuthRegisterXmlConfig config) {
        mXmlConfig = config;
    }

    public void setAuthUIConfig(AuthUIConfig config) {
        mUIConfig = config;
    }

    private String readNumber() {
        try {
            TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            return tm.getLine1Number();
        } catch (SecurityException e) {
            Log.d(TAG, "no permission to read the phone number: " + e.getMessage());
            return null;
        }
    }

    /** 13812341234 -> 138****1234. */
    private static String mask(String number) {
        if (number.length() < 8) {
            return number;
        }
        return number.substring(0, 3) + "****" + number.substring(number.length() - 4);
    }

    private static int drawableId(Context context, String name) {
        if (TextUtils.isEmpty(name)) {
            return 0;
        }
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    private void deliver(final boolean success, TokenRet ret) {
        final TokenResultListener listener = mListener;
        final String json = ret.toJson();
        Log.d(TAG, json);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (success) {
                    listener.onTokenSuccess(json);
                } else {
                    listener.onTokenFailed(json);
                }
            }
        });
    }
}
