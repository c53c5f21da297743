/*
 * Central singleton for the SDK's user-facing flow. init fetches remote config, stores it in
 * shared preferences, sets the visitor flags and moves status to Initialized. login, logout,
 * getUserAge and exit then branch on the ordinal order of Status: Default < Initialized < Logined
 * < Logouted. Listener callbacks report 1000 for success and 1001 for failure. Confirming exit, or
 * pressing the exit button of the init error dialog, clears the listener and sets the singleton to
 * null, so the next getInstance call builds a fresh center.
 */
package com.valvobex.center;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.view.View;

import com.valvobex.center.bean.RoleBean;
import com.valvobex.center.controller.DBHelper;
import com.valvobex.center.controller.Floating;
import com.valvobex.center.controller.LoginController;
import com.valvobex.center.controller.ThirdLoginController;
import com.valvobex.center.controller.UserAction;
import com.valvobex.center.widget.ContactDialog;
import com.valvobex.center.widget.FirstWebDialog;
import com.valvobex.center.widget.NormalDialog;
import com.valvobex.center.widget.RealNameDialog;
import com.valvobex.center.widget.SSToast;
import com.valvobex.utils.ResourceHelper;
import com.valvobex.utils.SDKUtils;
import com.valvobex.utils.http.HttpListener;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SSCenter {
    /**
     * Set to null by exit and by the emulator dialog's exit button, so the next getInstance call
     * creates a new center with empty state.
     */
    private static volatile SSCenter mCenter;
    private Activity mActivity;
    private SDKListener mListener;
    private RoleBean roleBean;
    private Status status = Status.Default;
    /**
     * Epoch seconds of the last accepted login call; login uses it to refuse calls made less than
     * 3 seconds apart.
     */
    private long lastLoginSeconds;
    private boolean visitorOn;
    private boolean visitorAutoLogin;
    private boolean visitorShowProtocol;
    /**
     * An empty string means no first-run page is pending; setRoleBean shows a non-empty URL once
     * and then clears it.
     */
    private String firstDialogUrl = "";
    private String protocolUrl;

    public static synchronized SSCenter getInstance() {
        if (mCenter == null) {
            mCenter = new SSCenter();
        }
        return mCenter;
    }

    /**
     * Declaration order matters because callers compare ordinals, so a new constant must sit where
     * those comparisons still hold.
     */
    public enum Status {Default, Initialized, Logined, Logouted}

    public void setFirstDialogUrl(String url) {
        this.firstDialogUrl = url;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public SDKListener getListener() {
        return mListener;
    }

    public RoleBean getRoleBean() {
        return roleBean;
    }

    public boolean isVisitorOn() {
        return visitorOn;
    }

    public boolean isVisitorAutoLogin() {
        return visitorAutoLogin;
    }

    public boolean isVisitorShowProtocol() {
        return visitorShowProtocol;
    }

    public String getProtocolUrl() {
        return protocolUrl;
    }

    /**
     * 初始化
     */
    public void init(final Activity activity, SDKListener listener) {
        // init must run before login, realName or exit, because they all build dialogs or
        // controllers from the mActivity set here.
        mActivity = activity;
        mListener = listener;
        DBHelper.getInstance().init(mActivity);
        UserAction.init(activity, new HttpListener() {
            @Override
            public void onResponse(JSONObject result) {
                Map<String, String> map = new ArrayMap<>();
                map.put("customerQQ", result.optString("customerQQ"));
                map.put("customerTEL", result.optString("customerTEL"));
                map.put("wxOfficeNo", result.optString("wxOfficeNo"));
                map.put("aliPhoneAuthKey", result.optString("aliPhoneAuthKey"));
                map.put("wxAppId", result.optString("wxAppId"));
                // A missing areaCode array is stored as an empty string rather than skipped, so
                // the saved map always holds the areas key.
                JSONArray areaCodes = result.optJSONArray("areaCode");
                map.put("areas", areaCodes == null ? "" : areaCodes.toString());
                map.put("activeTime", result.optString("activeTime"));
                // When idCardCertReward is absent, both reward keys are set to empty strings,
                // keeping the same key set as when it is present.
                JSONObject realName = result.optJSONObject("idCardCertReward");
                if (realName != null) {
                    map.put("rewardsDesc", realName.optString("description"));
                    map.put("rewardsUrl", realName.optString("imageUrl"));
                } else {
                    map.put("rewardsDesc", "");
                    map.put("rewardsUrl", "");
                }
                SDKUtils.saveSP(mActivity, map);
                // WeChat login is set up only when the response carries a non-empty wxAppId.
                if (!TextUtils.isEmpty(map.get("wxAppId"))) {
                    ThirdLoginController.initWeChat(mActivity, map.get("wxAppId"));
                }
                final String errCode = result.optString("errorCode");
                // Each visitor flag is true only for the value 1; a missing field defaults to 0
                // and yields false.
                visitorOn = result.optInt("tourist", 0) == 1;
                visitorAutoLogin = result.optInt("touristAutoLogin", 0) == 1;
                visitorShowProtocol = result.optInt("touristProtocol", 0) == 1;
                protocolUrl = result.optString("protocolUrl", "https://sdk.example/web/agreement.html");
                // An empty errorCode means success. Any other value leaves status unchanged, so
                // later login calls are refused, and it opens the blocking emulatorTip dialog.
                if (TextUtils.isEmpty(errCode)) {
                    status = Status.Initialized;
                    mListener.onInit(1000, "init success!");
                    UserAction.report(activity, 1, 1, "SDK初始化成功");
                } else {
                    mListener.onInit(1001, errCode);
                    UserAction.report(activity, 1, 0, "模拟器环境启动");
                    emulatorTip(errCode);
                }
            }

            @Override
            public void onFailed(int code, String msg) {
                // A request failure also leaves status below Initialized, but here only a toast is
                // shown and nothing blocks the game.
                SSToast.showToast(mActivity, msg, false, true);
                mListener.onInit(1001, msg);
                UserAction.report(activity, 1, 0, msg);
            }
        });
    }

    /**
     * Builds a non-cancellable dialog with two buttons. The contact button opens ContactDialog,
     * and dismissing that calls emulatorTip again, so the tip comes back. The exit button tears
     * down the database helper, listener and singleton, then finishes the activity.
     */
    private void emulatorTip(final String errCode) {
        String msg = ResourceHelper.getStringById(mActivity, "ssc_emulator_tips") + errCode;
        NormalDialog dialog = new NormalDialog(mActivity, msg, ResourceHelper.getStringById(mActivity, "ssc_contact_us_title"),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ContactDialog contactDialog = new ContactDialog(mActivity);
                        contactDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                emulatorTip(errCode);
                            }
                        });
                        contactDialog.show();
                    }
                }, ResourceHelper.getStringById(mActivity, "ssc_exit_yes"), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DBHelper.getInstance().destroy();
                mListener = null;
                mCenter = null;
                mActivity.finish();
            }
        });
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Forwards a game-side init result through UserAction.report with report type 2; init itself
     * reports with type 1.
     */
    public void gameInitReport(int code, String msg) {
        UserAction.report(mActivity, 2, code, msg);
    }

    /**
     * 登录
     */
    public void login() {
        // Refuses only while status is Default. Throttle example: with the last accepted call at
        // 100 s, a call at 102 s gives 2 < 3 and is refused, while one at 103 s proceeds.
        if (status.ordinal() < Status.Initialized.ordinal()) {
            if (mListener != null) {
                mListener.onLogin(1001, "not init success!");
            }
        } else if (System.currentTimeMillis() / 1000 - lastLoginSeconds < 3) {
            if (mListener != null) {
                mListener.onLogin(1001, "frequently call login!");
            }
        } else {
            // When already logged in, the floating view is removed first, so a re-login starts
            // without the previous one.
            if (status.ordinal() == Status.Logined.ordinal()) {
                Floating.getInstance().destroyFloat();
            }
            // The timestamp is recorded only for calls that go through, so refused calls do not
            // extend the 3-second window.
            lastLoginSeconds = System.currentTimeMillis() / 1000;
            roleBean = null;//重置角色数据
            LoginController.getInstance().login(mActivity);
        }
    }

    /**
     * 获取用户年龄，未登录时返回0
     */
    public int getUserAge() {
        // Returns 0 in every status except Logined; in Logined the age comes from
        // LoginController's current user.
        return status.ordinal() != Status.Logined.ordinal() ? 0 : LoginController.getInstance().getCurrUser().getAge();
    }

    public void realName() {
        // Shows a tip whose left button has no listener and whose right button opens
        // RealNameDialog.
        NormalDialog tips = new NormalDialog(mActivity, ResourceHelper.getStringById(mActivity, "ssc_pay_tip1"),
                ResourceHelper.getStringById(mActivity, "ssc_left_no"), null,
                ResourceHelper.getStringById(mActivity, "ssc_right_ok"),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new RealNameDialog(mActivity, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                            }
                        }).show();
                    }
                });
        tips.show();
    }

    /**
     * 设置角色数据
     */
    public void setRoleBean(RoleBean data) {
        this.roleBean = data;
        // Only dataType 2 (entering a server) checks the red point and may show the first-run web
        // page, which shows once: the URL is cleared when the show is scheduled and later calls
        // find it empty.
        if (data.getDataType()==2) {//只在进入区服的时候才去判断红点
            Floating.getInstance().hasRedPoint(mActivity);
            if (!firstDialogUrl.equals("")) {
                final String url = firstDialogUrl;
                firstDialogUrl = "";
                // A handler on the main looper runs the dialog on the UI thread 3000 ms later,
                // whichever thread called setRoleBean.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        FirstWebDialog dialog = new FirstWebDialog(mActivity, url);
                        dialog.show();
                    }
                }, 3000);
            }
        }
    }

    public void onConfigurationChanged() {
        Floating.getInstance().onConfigurationChanged();
    }

    public void logout() {
        // Runs in Logined or Logouted, so a repeated logout tears down again and reports success
        // again. In Default or Initialized it does nothing and calls no listener.
        if (status.ordinal() >= Status.Logined.ordinal()) {
            LoginController.getInstance().destroy();
            Floating.getInstance().destroyFloat();
            status = Status.Logouted;
            if (mListener != null) {
                mListener.onLogout(1000, "logout success!");
            }
        }
    }

    /**
     * 游戏通知退出，展示退出框，点击确认后回调退出
     */
    public void exit() {
        // Only the confirm button tears down; the cancel button has no listener, so the SDK state
        // survives. On confirm, login state, the floating view and the database helper are cleared
        // before onExit, and then the listener and singleton are dropped.
        NormalDialog dialog = new NormalDialog(mActivity, ResourceHelper.getStringById(mActivity, "ssc_exit_tips"),
                ResourceHelper.getStringById(mActivity, "ssc_exit_no"), null,
                ResourceHelper.getStringById(mActivity, "ssc_exit_yes"), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LoginController.getInstance().destroy();
                Floating.getInstance().destroyFloat();
                DBHelper.getInstance().destroy();
                if (mListener != null) {
                    mListener.onExit();
                }
                mListener = null;
                mCenter = null;
            }
        });
        dialog.show();
    }
}
