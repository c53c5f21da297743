/*
 * Runs third-party sign-in and sharing for the SDK login UI: one-tap phone-number login through
 * the gateway auth SDK, WeChat login, and WeChat web-page sharing. One-tap login starts in
 * loginByOneKey. Its token listener reacts to each result code in one of three ways: it sets up
 * and requests the auth page, sends the returned token to the server through
 * UserAction.thirdLogin, or falls back to MainLoginDialog. All state is static and shared across
 * calls: the auth helper, the loading dialog and its timeout timer, the auth-page flags, and the
 * WeChat api, which initWeChat must set before loginByWeChat or shareByWeChat runs.
 */
package com.valvobex.center.controller;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mobile.auth.gatewayauth.AuthRegisterXmlConfig;
import com.mobile.auth.gatewayauth.AuthUIConfig;
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;
import com.mobile.auth.gatewayauth.TokenResultListener;
import com.mobile.auth.gatewayauth.model.TokenRet;
import com.mobile.auth.gatewayauth.ui.AbstractPnsViewDelegate;
import com.valvobex.center.SSCenter;
import com.valvobex.center.bean.UserBean;
import com.valvobex.center.widget.BaseDialog;
import com.valvobex.center.widget.MainLoginDialog;
import com.valvobex.center.widget.SSToast;
import com.valvobex.utils.ResourceHelper;
import com.valvobex.utils.SDKLogger;
import com.valvobex.utils.SDKUtils;
import com.valvobex.utils.http.HttpListener;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class ThirdLoginController {

    private static final String TAG = ThirdLoginController.class.getSimpleName();

    /**
     * Sent as the type field of UserAction.thirdLogin when exchanging a one-tap phone token.
     */
    private static final int TYPE_THIRD_ALI = 1;

    /**
     * Reassigned on every loginByOneKey call; the listener callbacks and the auth-page button
     * handlers all act through this static reference, so they use the most recently assigned
     * helper.
     */
    private static PhoneNumberAuthHelper mAlicomAuthHelper;
    private static BaseDialog loadingDialog;
    private static CountDownTimer timer;
    /**
     * Set when the listener sees code 600001, cleared after a successful server login or on
     * failure code 700000; while set, a token failure shows a toast instead of opening
     * MainLoginDialog.
     */
    private static boolean isShowedAuthPage;
    /**
     * Set true on success code 600024 and false on failure codes 600013 or 600008; other codes
     * leave it unchanged.
     */
    public static boolean checkRet;

    /**
     * Time in milliseconds of the last accepted visitor-login click; it starts at 0, so the first
     * click always passes the one-second check.
     */
    private static long lastClick;
    /**
     * WeChat handle assigned by initWeChat; loginByWeChat and shareByWeChat call it directly, so
     * initWeChat must run first.
     */
    private static IWXAPI api;

    /**
     * 阿里号码快捷登录
     */
    public static void loginByOneKey(final Activity activity, final BaseDialog dialog) {
        // With no stored auth key and no caller dialog, MainLoginDialog opens directly and the
        // auth SDK is never touched; if a dialog is passed, the flow continues even with an empty
        // key.
        String authKey = SDKUtils.getSP(activity, "aliPhoneAuthKey", "");
        if (TextUtils.isEmpty(authKey) && dialog == null) {
            MainLoginDialog loginDialog = new MainLoginDialog(activity, false, false);
            loginDialog.show();
            return;
        }
        // Each callback moves its work onto the activity's UI thread with runOnUiThread, because
        // every branch shows or dismisses dialogs or toasts.
        mAlicomAuthHelper = PhoneNumberAuthHelper.getInstance(activity, new TokenResultListener() {
            @Override
            public void onTokenSuccess(String ret) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TokenRet tokenRet = TokenRet.fromJson(ret);
                        SDKLogger.d(TAG, "onTokenSuccess:" + tokenRet.getCode());
                        // This branch starts the token request: it closes the caller's dialog,
                        // starts the 5-second loading dialog, and registers the custom auth page.
                        // Only then does it call getLoginToken with a 5000 ms timeout, whose
                        // outcome comes back through this same listener.
                        if ("600024".equals(tokenRet.getCode())) {
                            checkRet = true;
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                            showLoadingDialog(activity);
                            configLoginTokenLandDialog(activity);
                            mAlicomAuthHelper.getLoginToken(activity, 5000);
                        } else if ("600001".equals(tokenRet.getCode())) {
                            isShowedAuthPage = true;
                            hideLoadingDialog();
                            UserAction.report(activity, 3, 1, tokenRet.getMsg());
                        } else if ("600000".equals(tokenRet.getCode())) {
                            UserAction.thirdLogin(activity, TYPE_THIRD_ALI, tokenRet.getToken(), new HttpListener() {
                                @Override
                                public void onResponse(JSONObject result) throws JSONException {
                                    mAlicomAuthHelper.hideLoginLoading();
                                    mAlicomAuthHelper.quitLoginPage();
                                    isShowedAuthPage = false;
                                    LoginController.getInstance().loginSuccess(activity, result);
                                }

                                @Override
                                public void onFailed(int err, String msg) {
                                    mAlicomAuthHelper.hideLoginLoading();
                                    // CODE_ANTI_LOGIN (2117) passes true as the first SSToast
                                    // flag; every other error passes false.
                                    if (err == UserAction.CODE_ANTI_LOGIN) {
                                        SSToast.showToast(activity, msg, true, true);
                                    } else {
                                        SSToast.showToast(activity, msg, false, true);
                                    }
                                }
                            });
                        } else {
                            hideLoadingDialog();
                            UserAction.report(activity, 3, 0, tokenRet.getMsg());
                        }
                    }
                });
            }

            @Override
            public void onTokenFailed(String ret) {
                SDKLogger.d(TAG, "onTokenFailed:" + ret);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Every failure first clears both loading indicators and reports the
                        // message, whatever the code.
                        hideLoadingDialog();
                        mAlicomAuthHelper.hideLoginLoading();
                        TokenRet tokenRet = TokenRet.fromJson(ret);
                        UserAction.report(activity, 3, 0, tokenRet.getMsg());
                        // Only these two codes clear checkRet; other failure codes keep whatever a
                        // success callback set earlier.
                        if ("600013".equals(tokenRet.getCode()) || "600008".equals(tokenRet.getCode())) {
                            checkRet = false;
                        }
                        // Feedback is picked in order: 700000 only clears the page flag and shows
                        // nothing; otherwise a toast if the auth page was flagged, MainLoginDialog
                        // when no caller dialog was passed, and a toast in the remaining case.
                        if ("700000".equals(tokenRet.getCode())) {
                            isShowedAuthPage = false;
                        } else if (isShowedAuthPage) {
                            SSToast.showToast(activity, tokenRet.getMsg(), true, true);
                        } else if (dialog == null) {
                            MainLoginDialog loginDialog = new MainLoginDialog(activity, false, false);
                            loginDialog.show();
                        } else {
                            SSToast.showToast(activity, tokenRet.getMsg(), true, true);
                        }
                    }
                });
            }
        });
        // The key is set and the environment check started only after the listener is registered,
        // so its results reach the callbacks above.
        mAlicomAuthHelper.setAuthSDKInfo(authKey);
        mAlicomAuthHelper.checkEnvAvailable(2);
    }

    /**
     * Creates the shared WeChat handle with signature checking on and registers the app id with
     * WeChat.
     */
    public static void initWeChat(Activity activity, String appId) {
        api = WXAPIFactory.createWXAPI(activity, appId, true);
        api.registerApp(appId);
    }

    /**
     * Returns false without sending anything when no WeChat app id is stored or WeChat is not
     * installed, leaving the fallback to the caller; true means only that the auth request was
     * sent.
     */
    public static boolean loginByWeChat(Activity activity) {
        String appId = SDKUtils.getSP(activity, "wxAppId", "");
        if (TextUtils.isEmpty(appId) || !api.isWXAppInstalled()) {
            return false;
        }
        // Asks for the snsapi_userinfo scope; WeChat returns the fixed state string with its
        // response.
        final SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "ss_sdk";
        api.sendReq(req);
        return true;
    }

    public static void shareByWeChat(Activity activity, JSONObject shareInfo) {
        String appId = SDKUtils.getSP(activity, "wxAppId", "");
        // A missing app id and a missing WeChat app each show their own localized toast and send
        // nothing.
        if (TextUtils.isEmpty(appId)) {
            SSToast.showToast(activity, ResourceHelper.getStringById(activity, "ssc_no_wx_appId"), false, true);
        } else if (!api.isWXAppInstalled()) {
            SSToast.showToast(activity, ResourceHelper.getStringById(activity, "ssc_start_wx_error"), false, true);
        } else {
            // The URL, title and summary are read with optString, so a missing key becomes an
            // empty string instead of throwing.
            final WXWebpageObject webPage = new WXWebpageObject();
            webPage.webpageUrl = shareInfo.optString("pageUrl");
            final WXMediaMessage msg = new WXMediaMessage(webPage);
            msg.title = shareInfo.optString("title");
            msg.description = shareInfo.optString("summary");
            // The Handler is built here on the calling thread's looper, so handleMessage runs on
            // that thread. The share request goes out only after the worker thread delivers
            // thumbnail bytes, which may be the bundled fallback image.
            LoadThumbImgTask task = new LoadThumbImgTask(activity, shareInfo.optString("thumbImgUrl"), new Handler(new Handler.Callback() {
                public boolean handleMessage(Message thumbMsg) {
                    msg.thumbData = (byte[]) thumbMsg.obj;
                    final SendMessageToWX.Req req = new SendMessageToWX.Req();
                    // Appending the current milliseconds gives each share request its own
                    // transaction id.
                    req.transaction = "ssc_web_share_" + System.currentTimeMillis();
                    req.message = msg;
                    // type 1, the default, targets a chat session and 2 the timeline; any other
                    // value leaves scene unassigned.
                    int type = shareInfo.optInt("type", 1);
                    if (type == 1) {
                        req.scene = SendMessageToWX.Req.WXSceneSession;
                    } else if (type == 2) {
                        req.scene = SendMessageToWX.Req.WXSceneTimeline;
                    }
                    api.sendReq(req);
                    // Returning false lets the plain Handler fall through to its own
                    // handleMessage, which does nothing.
                    return false;
                }
            }));
            task.start();
        }
    }

    /**
     * Removes any previously registered XML config before adding the ssc_other_login layout, so
     * only one custom layout is active, then applies the dialog-style UI config. Must run before
     * getLoginToken so the page is built with it.
     */
    private static void configLoginTokenLandDialog(final Activity activity) {
        mAlicomAuthHelper.removeAuthRegisterXmlConfig();
        mAlicomAuthHelper.addAuthRegisterXmlConfig(new AuthRegisterXmlConfig.Builder()
                .setLayout(ResourceHelper.getIdByName(activity, "layout", "ssc_other_login"), new AbstractPnsViewDelegate() {
                    @Override
                    public void onViewCreated(View contentView) {
                        // The other-login button closes the auth page before opening
                        // MainLoginDialog.
                        TextView tv_other_login = (TextView) findViewById(ResourceHelper.getIdByName(activity, "id", "tv_other_login"));
                        tv_other_login.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                mAlicomAuthHelper.quitLoginPage();
                                MainLoginDialog loginDialog = new MainLoginDialog(activity, false, false);
                                loginDialog.show();
                            }
                        });
                        TextView tv_visitor_login = (TextView) findViewById(ResourceHelper.getIdByName(activity, "id", "tv_visitor_login"));
                        tv_visitor_login.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // A stored visitor logs in again with its saved token. On
                                // CODE_TOKEN_ERROR, the auth page closes and MainLoginDialog opens
                                // with its third argument true.
                                UserBean visitor = DBHelper.getInstance().getVisitor();
                                if (visitor != null) {
                                    UserAction.token(activity, visitor.getToken(), new HttpListener() {
                                        @Override
                                        public void onResponse(JSONObject result) throws JSONException {
                                            LoginController.getInstance().loginSuccess(activity, result);
                                            mAlicomAuthHelper.quitLoginPage();
                                        }

                                        @Override
                                        public void onFailed(int err, String msg) {
                                            SSToast.showToast(activity, msg, false, true);
                                            if (err == UserAction.CODE_TOKEN_ERROR) {
                                                mAlicomAuthHelper.quitLoginPage();
                                                MainLoginDialog loginDialog = new MainLoginDialog(activity, false, true);
                                                loginDialog.show();
                                            }
                                        }
                                    });
                                } else if (System.currentTimeMillis() - lastClick >= 1000) {
                                    lastClick = System.currentTimeMillis();
                                    UserAction.visitorLogin(activity, new HttpListener() {
                                        @Override
                                        public void onResponse(JSONObject result) throws JSONException {
                                            // Here loginSuccess runs before the auth page is
                                            // closed, the reverse of the one-tap success path.
                                            LoginController.getInstance().loginSuccess(activity, result);
                                            mAlicomAuthHelper.quitLoginPage();
                                        }

                                        @Override
                                        public void onFailed(int err, String msg) {
                                            SSToast.showToast(activity, msg, false, true);
                                        }
                                    });
                                }
                            }
                        });
                        // When visitor login is off, its button is removed and the other-login
                        // button is aligned to the parent's start edge.
                        if (SSCenter.getInstance().isVisitorOn()) {
                            tv_visitor_login.setVisibility(View.VISIBLE);
                        } else {
                            tv_visitor_login.setVisibility(View.GONE);
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tv_other_login.getLayoutParams();
                            params.addRule(RelativeLayout.ALIGN_PARENT_START);
                            tv_other_login.setLayoutParams(params);
                        }
                        // Moves the icon container 145 dp down, converted to pixels for the screen
                        // density.
                        int margin = SDKUtils.dip2px(getContext(), 145);
                        View iconArea = findViewById(ResourceHelper.getIdByName(activity, "id", "container_icon"));
                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) iconArea.getLayoutParams();
                        lp.topMargin = margin;
                    }
                }).build());
        // Dialog-style page 326 by 250. Navigation, checkbox, logo, slogan and switch-account are
        // hidden, the number and login button are centered vertically with offsets, and the user
        // agreement links to UserAction.URL_PROTOCOL.
        mAlicomAuthHelper.setAuthUIConfig(new AuthUIConfig.Builder()
                .setPageBackgroundPath("ssc_bg_dialog")
                .setDialogWidth(326)
                .setDialogHeight(250)
                .setDialogBottom(false)
                .setAuthPageActIn("ssc_in_activity", "ssc_out_activity")
                .setAuthPageActOut("ssc_in_activity", "ssc_out_activity")
                .setNavHidden(true)
                .setCheckboxHidden(true)
                .setLogoHidden(true)
                .setSloganHidden(true)
                .setSwitchAccHidden(true)
                .setNumberLayoutGravity(Gravity.CENTER_VERTICAL)
                .setNumFieldOffsetY(10)
                .setNumberSize(20)
                .setLogBtnBackgroundPath("ssc_sel_pos_btn")
                .setLogBtnLayoutGravity(Gravity.CENTER_VERTICAL)
                .setLogBtnOffsetY(60)
                .setLogBtnWidth(280)
                .setLogBtnHeight(36)
                .setLogBtnText("本机号码一键登录")
                .setLogBtnTextColor(Color.parseColor("#282828"))
                .setProtocolGravity(Gravity.CENTER_VERTICAL)
                .setPrivacyOffsetY_B(20)
                .setAppPrivacyOne("《" + ResourceHelper.getStringById(activity, "ssc_protocol_user") + "》", UserAction.URL_PROTOCOL)
                .setAppPrivacyColor(Color.GRAY, Color.parseColor("#282828"))
                .setVendorPrivacyPrefix("《")
                .setVendorPrivacySuffix("》")
                .create());
    }

    /**
     * One static dialog is reused across calls, created with the first activity passed. Each call
     * starts a new 5-second timer; unless hideLoadingDialog cancels it first, the timer closes the
     * dialog and reports a timeout with status 0.
     */
    private static void showLoadingDialog(final Activity context) {
        if (loadingDialog == null) {
            loadingDialog = new BaseDialog(context, false);
        }
        loadingDialog.show();
        timer = new CountDownTimer(5000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                hideLoadingDialog();
                UserAction.report(context, 3, 0, "一键登录唤起超时");
            }
        };
        timer.start();
    }

    /**
     * The null and isShowing checks let this run from any branch, including the timer's own
     * onFinish, whether or not the dialog was ever shown.
     */
    private static void hideLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Downloads an image on its own thread and posts the result to the given Handler, in a format
     * chosen by mWhat. Mode 0 sends PNG bytes of a 120 by 120 thumbnail, using a bundled image on
     * failure; mode 1 sends the Bitmap, or what -1 when loading failed. Other values post nothing.
     */
    public static class LoadThumbImgTask extends Thread {
        private Context mContext;
        private Handler mHandler;
        private String mUrl;
        private int mWhat;

        /**
         * Defaults to mode 0, the thumbnail-bytes format that shareByWeChat expects.
         */
        public LoadThumbImgTask(Context context, String url, Handler handler) {
            this(context, url, 0, handler);
        }

        public LoadThumbImgTask(Context context, String url, int what, Handler handler) {
            mContext = context;
            mUrl = url;
            mWhat = what;
            mHandler = handler;
        }

        public void run() {
            Bitmap bitmap = null;
            try {
                // Only URLs ending in .png or .jpg are fetched; an empty or other URL throws at
                // once, so the catch below logs it and bitmap stays null. For example, a .webp URL
                // yields the fallback image in mode 0.
                if (TextUtils.isEmpty(mUrl) || !(mUrl.endsWith(".png") || mUrl.endsWith(".jpg"))) {
                    throw new IllegalArgumentException();
                }
                URL url = new URL(mUrl);
                // Any connection, stream or URL error lands in the catch, and decodeStream gives
                // null for undecodable data, so bitmap ends up null in both cases.
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(10000);
                conn.setDoInput(true);
                conn.setUseCaches(false);
                try (InputStream is = conn.getInputStream()) {
                    bitmap = BitmapFactory.decodeStream(is);
                } finally {
                    conn.disconnect();
                }
            } catch (Exception e) {
                SDKLogger.d(TAG, "load image exception: " + e.getLocalizedMessage());
            }
            if (mWhat == 0) {
                if (bitmap == null) {
                    int drawableId = ResourceHelper.getIdByName(mContext, "drawable", "ssc_ic_float_img");
                    bitmap = BitmapFactory.decodeResource(mContext.getResources(), drawableId);
                }
                // 120 x 120 keeps even a PNG that does not compress under WeChat's 64 KB thumbnail
                // limit.
                bitmap = Bitmap.createScaledBitmap(bitmap, 120, 120, true);
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value 100 has no effect; closing a
                // ByteArrayOutputStream does nothing, so the catch is never reached in practice.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
                byte[] bytes = output.toByteArray();
                try {
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Message msg = mHandler.obtainMessage();
                msg.obj = bytes;
                mHandler.sendMessage(msg);
            }
            // Mode 1 signals failure only through what -1, leaving obj empty.
            if (mWhat == 1) {
                Message msg = mHandler.obtainMessage();
                if (bitmap == null) {
                    msg.what = -1;
                } else {
                    msg.obj = bitmap;
                }
                mHandler.sendMessage(msg);
            }
        }
    }
}
