/*
 * Runs login and the play-time limits for minors. login chooses guest login, one-key login, an
 * account picker or a saved-token check. The token and guest paths end in loginSuccess, which
 * saves the user from the reply, reports the token to the listener and builds the float. It then
 * chains bindPhone, doVerifyUID and doAntiAddiction. doAntiAddiction compares the stored minute
 * count with a limit and starts AACHandler. AACHandler ticks once a minute, adds a minute to the
 * saved count and shows a blocking dialog at the limit or at night. currUser, the handler and the
 * dialog list are shared state, and destroy resets all of it.
 */
package com.valvobex.center.controller;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.valvobex.center.SSCenter;
import com.valvobex.center.bean.UserBean;
import com.valvobex.center.widget.AccountsDialog;
import com.valvobex.center.widget.AntiTipsDialog;
import com.valvobex.center.widget.BaseDialog;
import com.valvobex.center.widget.MainLoginDialog;
import com.valvobex.center.widget.NormalDialog;
import com.valvobex.center.widget.PhoneBindDialog;
import com.valvobex.center.widget.ProtocolDialog;
import com.valvobex.center.widget.RealNameDialog;
import com.valvobex.center.widget.SSToast;
import com.valvobex.utils.ResourceHelper;
import com.valvobex.utils.SDKUtils;
import com.valvobex.utils.http.HttpListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginController {
    private static LoginController mLogin;
    /**
     * These limits are in minutes, because each handler tick adds 1 to the logged time every 60 s.
     * They also serve as the handler's message codes, so the three values must stay distinct.
     */
    private static final int GUEST_TOTAL_TIME = 60;
    private static final int NON_HOLIDAY_TOTAL_TIME = 90;
    private static final int HOLIDAY_TOTAL_TIME = 180;

    /**
     * doVerifyUID, doAntiAddiction and the handler read this field directly, so they must only run
     * after a login has set it.
     */
    private UserBean currUser;
    /**
     * Filled through getDialogs so that removeAllDialog can close them before a new login and on
     * destroy.
     */
    private List<BaseDialog> dialogs;
    /**
     * Holds the previous login time in milliseconds, captured before loginSuccess overwrites it.
     * doAntiAddiction uses it to decide whether the daily count starts again from zero.
     */
    private long lastLoginedTime;

    private AACHandler mHandler;

    public static synchronized LoginController getInstance() {
        if (mLogin == null) {
            mLogin = new LoginController();
        }
        return mLogin;
    }

    public UserBean getCurrUser() {
        // Falls back to the last saved user, so this can still return null if no user was ever
        // saved.
        if (currUser == null) {
            currUser = DBHelper.getInstance().getLastLoginUser();
        }
        return currUser;
    }

    public List<BaseDialog> getDialogs() {
        if (dialogs == null) {
            dialogs = new ArrayList<>();
        }
        return dialogs;
    }

    public void login(final Activity activity) {
        // Closes leftover dialogs so that a repeated login call does not stack windows.
        removeAllDialog();
        currUser = DBHelper.getInstance().getLastLoginUser();
        // With no saved user, guest login runs only when visitor mode is both on and set to log in
        // automatically. Otherwise one-key login runs.
        if (currUser == null) {
            if (SSCenter.getInstance().isVisitorOn() && SSCenter.getInstance().isVisitorAutoLogin()) {
                guestLogin(activity, null);
            } else {
                ThirdLoginController.loginByOneKey(activity, null);
            }
            return;
        }
        // The account picker appears when auto-login is off in preferences (the default is on) or
        // after an explicit logout. Otherwise the saved token is checked with the server.
        if (!SDKUtils.getSP(activity, "isAutoLogin", true) || SSCenter.getInstance().getStatus().ordinal() == SSCenter.Status.Logouted.ordinal()) {
            new AccountsDialog(activity).show();
        } else {
            UserAction.token(activity, currUser.getToken(), new HttpListener() {
                @Override
                public void onResponse(JSONObject responseObj) throws JSONException {
                    loginSuccess(activity, responseObj);
                }

                @Override
                public void onFailed(int errno, String errmsg) {
                    // The anti-login error code only changes the toast's third flag. Every failure
                    // then opens the main login dialog.
                    if (errno == UserAction.CODE_ANTI_LOGIN) {
                        SSToast.showToast(activity, errmsg, true, true);
                    } else {
                        SSToast.showToast(activity, errmsg, false, true);
                    }
                    new MainLoginDialog(activity, false, true).show();
                }
            });
        }
    }

    /**
     * When the protocol must be shown, visitor login starts only after agree, and denial does
     * nothing. On success the context is cast to Activity, so callers must pass one. The given
     * dialog is closed on success. With no dialog, a failure opens the main login dialog instead.
     */
    public void guestLogin(final Context context, final BaseDialog dialog) {
        if (SSCenter.getInstance().isVisitorShowProtocol()) {
            new ProtocolDialog(context, SSCenter.getInstance().getProtocolUrl(), new ProtocolDialog.ReadCallBack() {
                @Override
                public void agree() {
                    UserAction.visitorLogin(context, new HttpListener() {
                        @Override
                        public void onResponse(JSONObject responseObj) throws JSONException {
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                            loginSuccess((Activity) context, responseObj);
                        }

                        @Override
                        public void onFailed(int errno, String errmsg) {
                            SSToast.showToast(context, errmsg, false, true);
                            if (dialog == null) {
                                new MainLoginDialog(context, false, false).show();
                            }
                        }
                    });
                }

                @Override
                public void denial() {

                }
            }).show();
        } else {
            UserAction.visitorLogin(context, new HttpListener() {
                @Override
                public void onResponse(JSONObject responseObj) throws JSONException {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    loginSuccess((Activity) context, responseObj);
                }

                @Override
                public void onFailed(int errno, String errmsg) {
                    SSToast.showToast(context, errmsg, false, true);
                    if (dialog == null) {
                        new MainLoginDialog(context, false, false).show();
                    }
                }
            });
        }

    }

    /**
     * getLong and getString throw JSONException if userId, token, userName, age or phone is
     * missing. floatInfo.popup has the form "type|url". For example, "1|x" sets x as the first
     * dialog URL.
     */
    public void loginSuccess(final Activity activity, JSONObject responseObj) throws JSONException {
        String popupType = "";
        String popupUrl = "";
        currUser = DBHelper.getInstance().getUserById(responseObj.getLong("userId"));
        JSONObject floatInfoJson = responseObj.optJSONObject("floatInfo");
        // When floatInfo is present it must contain popup, because getString throws if the key is
        // absent.
        String popupData = floatInfoJson != null ? floatInfoJson.getString("popup") : "";
        if (!popupData.equals("")) {
            // The pipe is escaped because split takes a regular expression.
            popupType = popupData.split("\\|")[0];
            popupUrl = popupData.split("\\|")[1];
        }
        if (popupType.equals("1")) {
            SSCenter.getInstance().setFirstDialogUrl(popupUrl);
        }
        // A user not found in the database is treated as new. It gets a fresh bean, and the popup
        // URL is set whatever its type.
        if (currUser == null) {
            currUser = new UserBean();
            SSCenter.getInstance().setFirstDialogUrl(popupUrl);
        }
        // Read before setLastLoginTime below overwrites it. The value is stored in seconds and
        // becomes milliseconds here.
        this.lastLoginedTime = currUser.getLastLoginTime() * 1000L;
        currUser.setUId(responseObj.getLong("userId"));
        currUser.setToken(responseObj.getString("token"));
        currUser.setUName(responseObj.getString("userName"));
        currUser.setLastLoginTime(System.currentTimeMillis() / 1000);
        currUser.setAge(responseObj.getInt("age"));
        currUser.setPhone(responseObj.getString("phone"));
        // A non-empty password marks the account as user type 1. It is also passed on to bindPhone
        // as hasPwd.
        String password = responseObj.optString("password");
        if (!password.equals("")) {
            currUser.setPwd(password);
            currUser.setUserType(1);
        }
        DBHelper.getInstance().saveUser(currUser);

        SSToast.showAutoLoginToast(activity, currUser.getUName(), currUser.getPhone());
        SSCenter.getInstance().setStatus(SSCenter.Status.Logined);
        if (SSCenter.getInstance().getListener() != null) {
            // Reports code 1000 and the token to the listener, if one is registered.
            SSCenter.getInstance().getListener().onLogin(1000, currUser.getToken());
        }
        // The float is only built when floatInfo is sent. Its sidebar value decides which kind of
        // float is made.
        if (floatInfoJson != null) {
            Floating.getInstance().createFloat(activity,
                    floatInfoJson.optString("account"),
                    floatInfoJson.optString("customer"),
                    floatInfoJson.optString("sidebar"));
        }
        // A band value of 1 asks the user to bind a phone first. All other values go straight on
        // to the real-name and play-time checks.
        bindPhone(activity, responseObj.optInt("band"), responseObj.optJSONObject("antiAddiction"), !password.equals(""));
    }

    /**
     * Each way out of the bind prompt leads to doVerifyUID: choosing not now, closing the bind
     * dialog, or cancelling.
     */
    private void bindPhone(final Activity activity, int band, final JSONObject antiAddiction, boolean hasPwd) {
        if (band == 1) {
            NormalDialog dialog = new NormalDialog(activity, ResourceHelper.getStringById(activity, "ssc_bind_tip"),
                    ResourceHelper.getStringById(activity, "ssc_bind_not"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doVerifyUID(activity, antiAddiction);
                }
            }, ResourceHelper.getStringById(activity, "ssc_bind_now"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new PhoneBindDialog(activity, new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            doVerifyUID(activity, antiAddiction);
                        }
                    }).show();
                }
            }).configPwd(hasPwd);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dialog.dismiss();
                    doVerifyUID(activity, antiAddiction);
                }
            });
            dialog.show();
        } else {
            doVerifyUID(activity, antiAddiction);
        }
    }

    final void doVerifyUID(final Activity activity, final JSONObject antiAddiction) {
        // Nothing happens when the anti-addiction data is missing or isOpenedVerify is 0.
        if (antiAddiction == null || antiAddiction.optInt("isOpenedVerify") == 0) {
            return;
        }
        // An age of 0 means no real name has been recorded. In mode 2 the real-name dialog gets no
        // listener. In other modes its button continues to doAntiAddiction.
        if (currUser.getAge() == 0) {
            if (antiAddiction.optInt("antiAddicationMode") == 2) {
                new RealNameDialog(activity, null).show();
            } else {
                new RealNameDialog(activity, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        doAntiAddiction(activity, antiAddiction);
                    }
                }).show();
            }
            return;
        }
        doAntiAddiction(activity, antiAddiction);
    }

    public void doAntiAddiction(final Activity activity, JSONObject antiAddiction) {
        // The key keeps the server's spelling. From the branches below: mode 0 skips all checks,
        // modes 1 and 2 log out at the limit, and mode 3 resets the count and keeps going. Mode 2
        // also shows remaining-time tips.
        final int antiAddictionMode = antiAddiction.optInt("antiAddicationMode");
        boolean isHoliday = antiAddiction.optInt("isHoliday") == 1;
        BaseDialog dialog = null;
        int age = currUser.getAge();
        // Adults (18 or over) and mode 0 skip every limit.
        if (antiAddictionMode == 0 || age >= 18) {
            return;
        }
        // Age 0 is treated as a guest with a 60-minute limit. On this path the count is never
        // reset daily and there is no night check.
        if (age == 0) {
            final int maxTime = GUEST_TOTAL_TIME;
            if (currUser.getLoginedTime() >= maxTime) {
                // At the limit, the left button logs out (modes 1 and 2) or resets the count and
                // restarts the timer (mode 3). The right button goes back to real-name
                // verification.
                new NormalDialog(activity, ResourceHelper.getStringById(activity, "ssc_time_over_tip1"), ResourceHelper.getStringById(activity, "ssc_left_no"), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (antiAddictionMode == 1 || antiAddictionMode == 2) {//logout
                            SSCenter.getInstance().logout();
                        }
                        if (antiAddictionMode == 3) {
                            currUser.setLoginedTime(0);
                            DBHelper.getInstance().updateLoginedTime(currUser);
                            startTimer(activity, maxTime, antiAddiction);
                        }
                    }
                }, ResourceHelper.getStringById(activity, "ssc_right_ok"), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        doVerifyUID(activity, antiAddiction);
                    }
                }).show();
            } else {
                // For example, with 45 minutes used the toast shows 15.
                SSToast.showToast(activity, String.format(ResourceHelper.getStringById(activity, "ssc_time_remaining"), maxTime - currUser.getLoginedTime()), true, true);
                startTimer(activity, maxTime, antiAddiction);
            }
        } else {
            // The count is kept per day. It is zeroed when isFirstLoginedInToday accepts the
            // previous login time.
            if (SDKUtils.isFirstLoginedInToday(lastLoginedTime)) {
                currUser.setLoginedTime(0);
                DBHelper.getInstance().updateLoginedTime(currUser);
            }
            final int maxTime = isHoliday ? HOLIDAY_TOTAL_TIME : NON_HOLIDAY_TOTAL_TIME;
            // At night a blocking dialog shows whatever the count is, and no timer starts. In mode
            // 3 its button only resets the count.
            if (SDKUtils.isNightTime()) {
                dialog = new AntiTipsDialog(activity, ResourceHelper.getStringById(activity, "ssc_play_fail_tips3"), ResourceHelper.getStringById(activity, "ssc_over"), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (antiAddictionMode == 1 || antiAddictionMode == 2) {
                            SSCenter.getInstance().logout();
                        }
                        if (antiAddictionMode == 3) {
                            currUser.setLoginedTime(0);
                            DBHelper.getInstance().updateLoginedTime(currUser);
                        }
                    }
                });
            } else {
                // Once the limit is reached, the tip text depends on which limit applies: the
                // 90-minute or the 180-minute one.
                if (currUser.getLoginedTime() >= maxTime) {
                    String nameTips = "";
                    if (maxTime == NON_HOLIDAY_TOTAL_TIME) {
                        nameTips = ResourceHelper.getStringById(activity, "ssc_play_fail_tips1");
                    }
                    if (maxTime == HOLIDAY_TOTAL_TIME) {
                        nameTips = ResourceHelper.getStringById(activity, "ssc_play_fail_tips2");
                    }
                    dialog = new AntiTipsDialog(activity, nameTips, ResourceHelper.getStringById(activity, "ssc_over"), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (antiAddictionMode == 1 || antiAddictionMode == 2) {
                                SSCenter.getInstance().logout();
                            }
                            if (antiAddictionMode == 3) {
                                currUser.setLoginedTime(0);
                                DBHelper.getInstance().updateLoginedTime(currUser);
                                startTimer(activity, maxTime, antiAddiction);
                            }
                        }
                    });
                } else {
                    // Mode 2 shows the time left and starts the timer only when that tip is
                    // closed. Other modes start the timer at once.
                    if (antiAddictionMode == 2) {//tip
                        String str = ResourceHelper.getStringById(activity, "ssc_real_name_tips2");
                        // For example, with a 180-minute limit and 95 minutes used, 85 minutes
                        // remain, shown as 1 hour 25 minutes.
                        int hour = (maxTime - currUser.getLoginedTime()) / 60;
                        int minute = (maxTime - currUser.getLoginedTime()) % 60;
                        String timeTips = hour + "小时" + minute + "分钟";
                        str = String.format(str, timeTips);
                        dialog = new AntiTipsDialog(activity, str, ResourceHelper.getStringById(activity, "ssc_over"), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startTimer(activity, maxTime, antiAddiction);
                            }
                        });
                    } else {
                        startTimer(activity, maxTime, antiAddiction);
                    }
                }
            }
        }
        // Every dialog built above is non-cancelable, so the user has to press its button.
        if (dialog != null) {
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    /**
     * Clears pending ticks of the old handler, then schedules the first tick 60 s later. The
     * message code later tells the handler whether this is the guest limit or a daily limit.
     */
    private void startTimer(final Activity activity, final int maxTime, JSONObject antiAddiction) {
        if (mHandler != null) {
            cancelTimer();
        }
        // A new handler each time, so the ticks build their dialogs on this activity.
        mHandler = new AACHandler(activity);
        // the message code carries the time limit in minutes; one tick per minute
        Message msg = mHandler.obtainMessage(maxTime, antiAddiction);
        mHandler.sendMessageDelayed(msg, 1000 * 60);
    }

    /**
     * Removes pending ticks by code. Every message in this file uses one of these three limits as
     * its code, so this clears them all. The handler field itself stays set.
     */
    private void cancelTimer() {
        if (mHandler != null) {
            mHandler.removeMessages(GUEST_TOTAL_TIME);
            mHandler.removeMessages(HOLIDAY_TOTAL_TIME);
            mHandler.removeMessages(NON_HOLIDAY_TOTAL_TIME);
        }
    }

    /**
     * Dismisses each showing dialog unless its activity is finishing or destroyed, and empties the
     * list in every case. dismissNotRemove is used because the iterator removes the entry itself.
     * The cast assumes each dialog's context is a ContextWrapper.
     */
    private void removeAllDialog() {
        Iterator<BaseDialog> iterator = getDialogs().iterator();
        while (iterator.hasNext()) {
            BaseDialog dialog = iterator.next();
            if (dialog != null && dialog.isShowing()) {
                Context context = ((ContextWrapper) dialog.getContext()).getBaseContext();
                if (context instanceof Activity) {
                    if (!((Activity) context).isFinishing() && !((Activity) context).isDestroyed()) {
                        dialog.dismissNotRemove();
                    }
                } else {
                    dialog.dismissNotRemove();
                }
            }
            iterator.remove();
        }
    }

    /**
     * Stops the ticks, closes the dialogs and drops the singleton. The next getInstance then
     * builds a fresh controller that reloads the user from the database.
     */
    public void destroy() {
        cancelTimer();
        removeAllDialog();
        this.dialogs = null;
        this.mHandler = null;
        this.currUser = null;
        mLogin = null;
    }

    /**
     * Holds the activity weakly so that a pending tick does not keep it alive. what and dialog
     * persist from one tick to the next, and the button callbacks re-queue ticks with what.
     */
    private class AACHandler extends Handler {
        private WeakReference<Activity> mActivity;
        private int what;
        private BaseDialog dialog;

        private AACHandler(Activity act) {
            mActivity = new WeakReference<>(act);
        }

        @Override
        public void handleMessage(final Message msg) {
            final Activity activity = mActivity.get();
            what = msg.what;
            // Each tick counts one more minute and saves it before any check, so the count
            // survives a restart.
            currUser.setLoginedTime(currUser.getLoginedTime() + 1);
            DBHelper.getInstance().updateLoginedTime(currUser);
            final JSONObject antiAddiction = (JSONObject) msg.obj;
            final int antiAddictionMode = antiAddiction.optInt("antiAddicationMode");
            // Drops any other pending tick with the same code, so only the one re-queued below
            // stays pending.
            removeMessages(what);
            // Closes the previous tick's dialog, so at most one of these dialogs is open at a
            // time.
            if (dialog != null) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                dialog = null;
            }
            // At the guest limit, the left button logs out or resets and keeps ticking. The right
            // button opens real-name entry, and its button does the same.
            if (what == GUEST_TOTAL_TIME) {
                if (currUser.getLoginedTime() >= GUEST_TOTAL_TIME) {
                    dialog = new NormalDialog(activity, ResourceHelper.getStringById(activity, "ssc_time_over_tip2"), ResourceHelper.getStringById(activity, "ssc_left_no"), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (antiAddictionMode == 1 || antiAddictionMode == 2) {
                                SSCenter.getInstance().logout();
                            }
                            if (antiAddictionMode == 3) {
                                currUser.setLoginedTime(0);
                                DBHelper.getInstance().updateLoginedTime(currUser);
                                sendMessageDelayed(obtainMessage(what, antiAddiction), 1000 * 60);
                            }
                        }
                    }, ResourceHelper.getStringById(activity, "ssc_right_ok"), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new RealNameDialog(activity, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (antiAddictionMode == 1 || antiAddictionMode == 2) {
                                        SSCenter.getInstance().logout();
                                    }
                                    if (antiAddictionMode == 3) {
                                        currUser.setLoginedTime(0);
                                        DBHelper.getInstance().updateLoginedTime(currUser);
                                        sendMessageDelayed(obtainMessage(what, antiAddiction), 1000 * 60);
                                    }
                                }
                            }).show();
                        }
                    });
                } else {
                    sendMessageDelayed(obtainMessage(what, antiAddiction), 1000 * 60);
                }
            } else {
                // At night the ticks stop: nothing is re-queued here, and in mode 3 the button
                // resets the count and cancels any pending ticks.
                if (SDKUtils.isNightTime()) {
                    dialog = new AntiTipsDialog(activity, ResourceHelper.getStringById(activity, "ssc_play_fail_tips3"), ResourceHelper.getStringById(activity, "ssc_over"), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (antiAddictionMode == 1 || antiAddictionMode == 2) {
                                SSCenter.getInstance().logout();
                            }
                            if (antiAddictionMode == 3) {
                                currUser.setLoginedTime(0);
                                DBHelper.getInstance().updateLoginedTime(currUser);
                                cancelTimer();
                            }
                        }
                    });
                } else {
                    // what holds the daily limit (90 or 180), so the same comparison serves both
                    // cases.
                    if (currUser.getLoginedTime() >= what) {
                        String nameTips = "";
                        if (NON_HOLIDAY_TOTAL_TIME == what) {
                            nameTips = ResourceHelper.getStringById(activity, "ssc_play_fail_tips1");
                        }
                        if (HOLIDAY_TOTAL_TIME == what) {
                            nameTips = ResourceHelper.getStringById(activity, "ssc_play_fail_tips2");
                        }
                        dialog = new AntiTipsDialog(activity, nameTips, ResourceHelper.getStringById(activity, "ssc_over"), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (antiAddictionMode == 1 || antiAddictionMode == 2) {
                                    SSCenter.getInstance().logout();
                                }
                                if (antiAddictionMode == 3) {
                                    currUser.setLoginedTime(0);
                                    DBHelper.getInstance().updateLoginedTime(currUser);
                                    sendMessageDelayed(obtainMessage(what, antiAddiction), 1000 * 60);
                                }
                            }
                        });
                    } else {
                        if (antiAddictionMode == 2) {
                            // In mode 2 a warning appears only when exactly 10 minutes remain, for
                            // example at minute 80 of 90. The tick is re-queued whether or not the
                            // warning shows.
                            if (what - currUser.getLoginedTime() == 10) {
                                dialog = new AntiTipsDialog(activity, ResourceHelper.getStringById(activity, "ssc_time_remaining2"), ResourceHelper.getStringById(activity, "ssc_over"), null);
                            }
                        }
                        sendMessageDelayed(obtainMessage(what, antiAddiction), 1000 * 60);
                    }
                }
            }
            // Non-cancelable, like the dialogs in doAntiAddiction.
            if (dialog != null) {
                dialog.setCancelable(false);
                dialog.show();
            }
        }
    }

}
