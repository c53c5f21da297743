/*
 * Shows the sign-in dialog and routes each user action to a UserAction network call. The
 * constructor finds the views, builds the click listeners, binds them, and then sets the starting
 * mode. setLoginByPwd later flips isPwdLogin and the visible layout, and the shared login listener
 * reads that flag to choose password checks or the SMS path. SMS sign-in first queries the number,
 * shows a ProtocolDialog for unregistered numbers, then calls smsLogin. Each successful response
 * dismisses the dialog and hands the JSON to LoginController, which needs mContext to be an
 * Activity.
 */
package com.valvobex.center.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.valvobex.center.SSCenter;
import com.valvobex.center.adapter.AreaListAdapter;
import com.valvobex.center.bean.UserBean;
import com.valvobex.center.controller.DBHelper;
import com.valvobex.center.controller.LoginController;
import com.valvobex.center.controller.ThirdLoginController;
import com.valvobex.center.controller.UserAction;
import com.valvobex.utils.ResourceHelper;
import com.valvobex.utils.SDKUtils;
import com.valvobex.utils.http.HttpListener;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录注册页
 */
public class MainLoginDialog extends BaseDialog {
    /**
     * Login and registration dialog with two modes: SMS code (phone plus verification code, which
     * also registers new numbers) and password (account name plus password). isPwdLogin picks the
     * mode, and setLoginByPwd switches the visible layout to match.
     */
    private Button btn_login;
    private TextView tv_left, tv_right, tv_other_bt, tv_acode, tv_vcode;
    private EditText et_name, et_phone, et_vcode, et_pwd;
    private ImageView iv_show_pwd, title_left, iv_clear_phone, iv_clear_name;
    private PopupWindow popupWindow;
    private LinearLayout ll_code_login, ll_pwd_login;

    /**
     * Read and flipped by the show_pwd listener to decide which input type and eye icon to switch
     * to next; the field starts masked.
     */
    private boolean showPwd = false; // pwd是否可见

    /**
     * Built in initListener and kept in fields so initView and setLoginByPwd can bind them; each
     * stays null until initListener has run.
     */
    private View.OnClickListener back;
    private View.OnClickListener phone_login;
    private View.OnClickListener pwd_login;
    private View.OnClickListener clear_id;
    private View.OnClickListener clear_phone;
    private View.OnClickListener send_code;
    private View.OnClickListener show_pwd;
    private View.OnClickListener login;
    private View.OnClickListener forget_pwd;


    /**
     * Picks the branch the login listener takes; only setLoginByPwd writes it.
     */
    private boolean isPwdLogin = false;

    /**
     * Dialing code sent with the send-code, query and SMS-login requests. It changes only when an
     * entry is picked in the area popup, and 86 is the one code under which the phone format is
     * checked.
     */
    private int areaCode = 86;
    /**
     * Holds the running send-code countdown, or null before any code has been sent, so onStop can
     * cancel it.
     */
    private CountDownTimer timer;

    /**
     * Read once in the constructor, so later changes to the SSCenter setting do not affect an open
     * dialog.
     */
    final boolean visitorOn;

    /**
     * @param pwdLogin 默认是否为密码登录
     */
    public MainLoginDialog(Context context, boolean haveBack, boolean pwdLogin) {
        super(context);
        setContentView(ResourceHelper.getIdByName(mContext, "layout", "ssc_main_login"));
        setView(ResourceHelper.getStringById(mContext, "ssc_register_title"), haveBack, false);
        // Back key and outside taps do not close the dialog; the code paths that leave it call
        // dismiss themselves.
        setCancelable(false);
        visitorOn = SSCenter.getInstance().isVisitorOn();

        // initView must run before setLoginByPwd. setLoginByPwd attaches pwd_login or phone_login to
        // tv_left, and those listeners are only created inside initView.
        initView(haveBack);
        setLoginByPwd(pwdLogin);
    }

    private void initView(boolean haveBack) {
        ll_code_login = findViewById(ResourceHelper.getIdByName(mContext, "id", "ll_code_login"));
        ll_pwd_login = findViewById(ResourceHelper.getIdByName(mContext, "id", "ll_pwd_login"));

        tv_acode = findViewById(ResourceHelper.getIdByName(mContext, "id", "tv_area_code"));
        tv_vcode = findViewById(ResourceHelper.getIdByName(mContext, "id", "tv_vcode"));
        tv_left = findViewById(ResourceHelper.getIdByName(mContext, "id", "tv_left"));
        tv_right = findViewById(ResourceHelper.getIdByName(mContext, "id", "tv_right"));
        tv_other_bt = findViewById(ResourceHelper.getIdByName(mContext, "id", "tv_other_bt"));
        // The extra button appears when a non-empty value is stored under that preference key;
        // initVisitor can also make it visible.
        if (!TextUtils.isEmpty(SDKUtils.getSP(mContext, "aliPhoneAuthKey", ""))) {
            tv_other_bt.setVisibility(View.VISIBLE);
        }
        iv_show_pwd = findViewById(ResourceHelper.getIdByName(mContext, "id", "iv_show_pwd"));
        title_left = findViewById(ResourceHelper.getIdByName(mContext, "id", "title_left"));
        et_phone = findViewById(ResourceHelper.getIdByName(mContext, "id", "et_phone"));
        et_vcode = findViewById(ResourceHelper.getIdByName(mContext, "id", "et_vcode"));
        et_name = findViewById(ResourceHelper.getIdByName(mContext, "id", "et_name"));
        // Prefills the account field from the last logged-in user, using the phone when it is
        // non-empty and the user name otherwise.
        UserBean tempUser = DBHelper.getInstance().getLastLoginUser();
        if (tempUser != null) {
            et_name.setText(!tempUser.getPhone().equals("") ? tempUser.getPhone() : tempUser.getUName());
        }
        et_pwd = findViewById(ResourceHelper.getIdByName(mContext, "id", "et_pwd"));
        btn_login = findViewById(ResourceHelper.getIdByName(mContext, "id", "btn_login"));
        iv_clear_phone = findViewById(ResourceHelper.getIdByName(mContext, "id", "iv_clear_phone"));
        iv_clear_name = findViewById(ResourceHelper.getIdByName(mContext, "id", "iv_clear_name"));

        // Must follow every findViewById above, because the listeners use et_phone, et_name,
        // tv_other_bt and the area row. It must also precede the bindings below, which would
        // otherwise attach null listeners.
        initListener();

        title_left.setOnClickListener(back);
        iv_clear_phone.setOnClickListener(clear_phone);
        iv_clear_name.setOnClickListener(clear_id);
        tv_vcode.setOnClickListener(send_code);
        iv_show_pwd.setOnClickListener(show_pwd);
        tv_right.setOnClickListener(forget_pwd);
        btn_login.setOnClickListener(login);

        // Runs after tv_other_bt is found, because it may change that button's visibility and
        // label.
        initVisitor();
    }

    private void initListener() {
        // Closes this dialog before showing the account list, so the list replaces it rather than
        // stacking on top.
        back = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                AccountsDialog dialog = new AccountsDialog(mContext);
                dialog.show();
            }
        };
        // Tapping the area-code row opens the dialing-code picker; the row is looked up only here
        // and is not kept in a field.
        findViewById(ResourceHelper.getIdByName(mContext, "id", "rl_area_code"))
                .setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftInput();
                selectAreaCode();
            }
        });
        // Re-evaluated after every edit: the clear icon is hidden when the field is empty and
        // shown otherwise, including after the icon itself empties the field.
        et_phone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (TextUtils.isEmpty(et_phone.getText())) {
                    iv_clear_phone.setVisibility(View.GONE);
                } else {
                    iv_clear_phone.setVisibility(View.VISIBLE);
                }
            }
        });
        et_name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (TextUtils.isEmpty(et_name.getText())) {
                    iv_clear_name.setVisibility(View.GONE);
                } else {
                    iv_clear_name.setVisibility(View.VISIBLE);
                }
            }
        });
        clear_id = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                et_name.setText("");
            }
        };
        clear_phone = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                et_phone.setText("");
            }
        };
        // Validates the phone before asking the server for a code. Empty input shows a hint, and
        // under dialing code 86 the number must match the pattern; any other code accepts any
        // non-empty text.
        send_code = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Matches exactly 11 digits starting with 1: 10000000000 passes, while the
                // 10-digit 1000000000 fails.
                Pattern p = Pattern.compile("^[1][0123456789]\\d{9}$");
                final String phone = et_phone.getText().toString().trim();
                if (TextUtils.isEmpty(phone)) {
                    SSToast.showToast(mContext, ResourceHelper.getStringById(mContext,
                            "ssc_hint_phone"), false, true);
                } else if (areaCode == 86 && !p.matcher(phone).matches()) {
                    SSToast.showToast(mContext, ResourceHelper.getStringById(mContext,
                            "ssc_phone_error"), false, true);
                } else {
                    // Disabled before the request so repeat taps do nothing. It is re-enabled only
                    // on failure or when the countdown finishes, so a new request cannot start
                    // while one is pending or counting down.
                    tv_vcode.setEnabled(false);
                    UserAction.sendVCode(mContext, 1, areaCode, phone, new HttpListener() {
                        @Override
                        public void onResponse(JSONObject data) {
                            SSToast.showToast(mContext, ResourceHelper.getStringById(mContext
                                    , "ssc_send_success"), false, true);
                            // 60000 ms with 1000 ms ticks. The label shows whole seconds left,
                            // counting down from about 59s (integer division). The timer ends
                            // with the dialog.
                            timer = new CountDownTimer(60000, 1000) {
                                @Override
                                public void onTick(long millisUntilFinished) {
                                    tv_vcode.setText(millisUntilFinished / 1000 + "s");
                                }

                                @Override
                                public void onFinish() {
                                    tv_vcode.setEnabled(true);
                                    tv_vcode.setText(ResourceHelper.getStringById(mContext
                                            , "ssc_send_again"));
                                }
                            };
                            timer.start();
                        }

                        @Override
                        public void onFailed(int code, String msg) {
                            // Shows the server message as given and makes the label tappable
                            // again, without starting a countdown.
                            SSToast.showToast(mContext, msg, false, true);
                            tv_vcode.setEnabled(true);
                        }
                    });
                }
            }
        };
        show_pwd = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Switches between the masked and visible password input types and swaps the eye
                // icon to match. The cursor is moved back to the end of the text after each
                // switch.
                if (showPwd) {
                    showPwd = false;
                    et_pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    et_pwd.setSelection(et_pwd.length());
                    iv_show_pwd.setImageResource(ResourceHelper.getIdByName(mContext, "drawable"
                            , "ssc_ic_hide_pwd"));
                } else {
                    showPwd = true;
                    et_pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    et_pwd.setSelection(et_pwd.length());
                    iv_show_pwd.setImageResource(ResourceHelper.getIdByName(mContext, "drawable"
                            , "ssc_ic_show_pwd"));
                }
            }
        };
        // Shared by both modes: the keyboard is hidden first, then isPwdLogin decides which fields
        // are checked and which request is sent.
        login = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideSoftInput();
                if (isPwdLogin) {
                    // The name is trimmed but the password is taken as typed, so spaces count
                    // toward its length.
                    String username = et_name.getText().toString().trim();
                    String password = et_pwd.getText().toString();
                    // Checks run in order and stop at the first failure: either field empty, then
                    // a name under 6 characters, then a password under 6. For example, the name
                    // "abcde" shows the short-name message, and a 6-character name with a
                    // 5-character password shows the short-password one.
                    if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
                        SSToast.showToast(mContext, ResourceHelper.getStringById(mContext,
                                "ssc_uname_null"), false, true);
                    } else if (username.length() < 6) {
                        SSToast.showToast(mContext, ResourceHelper.getStringById(mContext,
                                "ssc_uname_short"), false, true);
                    } else if (password.length() < 6) {
                        SSToast.showToast(mContext, ResourceHelper.getStringById(mContext,
                                "ssc_pwd_short"), false, true);
                    } else {
                        UserAction.login(mContext, username, password, new HttpListener() {
                            @Override
                            public void onResponse(JSONObject data) throws JSONException {
                                // Dismissed before loginSuccess runs; the cast requires mContext
                                // to be an Activity.
                                dismiss();
                                LoginController.getInstance().loginSuccess((Activity) mContext, data);
                            }

                            @Override
                            public void onFailed(int code, String msg) {
                                // Anti-login failures are shown with the toast's third argument
                                // set to true; all other failures pass false.
                                if (code == UserAction.CODE_ANTI_LOGIN) {
                                    SSToast.showToast(mContext, msg, true, true);
                                } else {
                                    SSToast.showToast(mContext, msg, false, true);
                                }
                            }
                        });
                    }
                } else {
                    // In SMS mode the click checks only that phone and code are non-empty; the
                    // number format is checked only when a code is sent.
                    final String phone = et_phone.getText().toString().trim();
                    final String vcode = et_vcode.getText().toString().trim();
                    if (TextUtils.isEmpty(phone)) {
                        SSToast.showToast(mContext, ResourceHelper.getStringById(mContext,
                                "ssc_hint_phone"), false, true);
                    } else if (TextUtils.isEmpty(vcode)) {
                        SSToast.showToast(mContext, ResourceHelper.getStringById(mContext,
                                "ssc_hint_num"), false, true);
                    } else {
                        // Queries the number first. When isRegistered is 0, the returned
                        // userProtocol text must be accepted before smsLogin runs, and a denial
                        // leaves this dialog open with nothing sent. Registered numbers go
                        // straight to smsLogin, and a missing key in data throws JSONException out
                        // of onResponse.
                        UserAction.query(mContext, areaCode, phone, vcode, new HttpListener() {
                            @Override
                            public void onResponse(JSONObject data) throws JSONException {
                                if (data.getInt("isRegistered") == 0) {
                                    new ProtocolDialog(mContext, data.getString("userProtocol")
                                            , new ProtocolDialog.ReadCallBack() {
                                        @Override
                                        public void agree() {
                                            smsLogin(phone, vcode);
                                        }

                                        @Override
                                        public void denial() {
                                        }
                                    }).show();
                                } else {
                                    smsLogin(phone, vcode);
                                }
                            }

                            @Override
                            public void onFailed(int code, String msg) {
                                SSToast.showToast(mContext, msg, false, true);
                            }
                        });
                    }
                }
            }
        };
        forget_pwd = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideSoftInput();
                // Opens password recovery on top of this dialog without dismissing it.
                ForgetPwdDialog forgetPwdDialog = new ForgetPwdDialog(mContext);
                forgetPwdDialog.show();
            }
        };
        // setLoginByPwd binds only one of these two to tv_left at a time, and each one switches to
        // the opposite mode.
        pwd_login = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideSoftInput();
                setLoginByPwd(true);
            }
        };
        phone_login = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideSoftInput();
                setLoginByPwd(false);
            }
        };
        // With visitor login on and checkRet false, a stored visitor token is tried first; with no
        // stored visitor, a guest login starts, at most once per second. In every other case the
        // one-key login flow runs.
        tv_other_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftInput();
                if (visitorOn && !ThirdLoginController.checkRet) {
                    UserBean visitor = DBHelper.getInstance().getVisitor();
                    if (visitor != null) {
                        UserAction.token(mContext, visitor.getToken(), new HttpListener() {
                            @Override
                            public void onResponse(JSONObject data) throws JSONException {
                                dismiss();
                                LoginController.getInstance().loginSuccess((Activity) mContext, data);
                            }

                            @Override
                            public void onFailed(int code, String msg) {
                                if (code == UserAction.CODE_ANTI_LOGIN) {
                                    SSToast.showToast(mContext, msg, true, true);
                                } else {
                                    SSToast.showToast(mContext, msg, false, true);
                                }
                                // A rejected stored token moves the dialog to password mode after
                                // the error toast has been shown.
                                if (code == UserAction.CODE_TOKEN_ERROR) {
                                    setLoginByPwd(true);
                                }
                            }
                        });
                    } else {
                        // lastClick is static, so the one-second window spans dialog instances.
                        // With lastClick at 5000 ms, a tap at 5600 is ignored, while a tap at 6000
                        // proceeds and stores 6000.
                        if (System.currentTimeMillis() - lastClick >= 1000) {
                            lastClick = System.currentTimeMillis();
                            LoginController.getInstance().guestLogin(mContext, MainLoginDialog.this);
                        }
                    }
                } else {
                    ThirdLoginController.loginByOneKey((Activity) mContext, MainLoginDialog.this);
                }
            }
        });
    }

    // 游客登录防重复点击
    static long lastClick = 0;

    /**
     * CountDownTimer.cancel does not call onFinish, so tv_vcode is not re-enabled or relabelled
     * here.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * The visitor label is set only when checkRet is false, the same condition under which the
     * click handler runs visitor login. Otherwise the button keeps its layout text and runs
     * one-key login.
     */
    private void initVisitor() {
        if (visitorOn) {
            tv_other_bt.setVisibility(View.VISIBLE);
            if (!ThirdLoginController.checkRet) {
                tv_other_bt.setText(ResourceHelper.getStringById(mContext, "ssc_visitor_login"));
            }
        }
    }

    /**
     * Builds the picker on first use and reuses it afterwards, so the area list and popup height
     * are read once and never refreshed.
     */
    private void selectAreaCode() {
        if (popupWindow != null) {
            popupWindow.showAsDropDown(ll_code_login, 0, -ll_code_login.getMeasuredHeight());
        } else {
            final List<String> areas = new ArrayList<>();
            try {
                // Areas come from a JSON array string stored under "areas". A missing or malformed
                // value is swallowed and leaves the list empty, which shows a tip without building
                // a popup, so the next tap tries again.
                JSONArray array = new JSONArray(SDKUtils.getSP(mContext, "areas", ""));
                if (array.length() > 0) {
                    for (int i = 0; i < array.length(); i++) {
                        areas.add(array.getString(i));
                    }
                }
            } catch (Exception e) {
            }
            if (areas.size() == 0) {
                SSToast.showToast(mContext, ResourceHelper.getStringById(mContext, "ssc_area_select_tip"), false, true);
            } else {
                AreaListAdapter adapter = new AreaListAdapter(mContext, areas);
                ListView lv = new ListView(mContext);
                lv.setDivider(new ColorDrawable(Color.parseColor("#EEEEEE")));
                lv.setDividerHeight(1);
                lv.setAdapter(adapter);
                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        popupWindow.dismiss();
                        // Each entry is split on "+" and the part after it becomes the dialing
                        // code; for example, the entry "X+852" sets areaCode to 852 and the label
                        // to "+852".
                        String[] area = areas.get(position).split("\\+");
                        areaCode = Integer.parseInt(area[1]);
                        tv_acode.setText("+" + areaCode);
                    }
                });
                // The popup is 280 dp wide and 160 dp high, or 190 dp high when the extra login
                // button is visible at build time.
                int dpHeight = 160;
                if (tv_other_bt.getVisibility() == View.VISIBLE) {
                    dpHeight = 190;
                }
                popupWindow = new PopupWindow(lv
                        , SDKUtils.dip2px(mContext, 280)
                        , SDKUtils.dip2px(mContext, dpHeight));
                // Focusable, with outside touch and a background set, so a tap outside the popup
                // closes it.
                popupWindow.setFocusable(true);
                popupWindow.setOutsideTouchable(true);
                popupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
                popupWindow.setClippingEnabled(false);
                // A negative y offset equal to ll_code_login's measured height lifts the popup so
                // its top lines up with the top of that layout rather than its bottom.
                popupWindow.showAsDropDown(ll_code_login, 0, -(ll_code_login.getMeasuredHeight()));
            }
        }
    }

    /**
     * Last step of SMS sign-in, reached straight from the query callback or after the protocol is
     * accepted. It sends areaCode as it stands at call time.
     */
    private void smsLogin(String phone, String vcode) {
        UserAction.smsLogin(mContext, areaCode, phone, vcode, new HttpListener() {
            @Override
            public void onResponse(JSONObject data) throws JSONException {
                dismiss();
                LoginController.getInstance().loginSuccess((Activity) mContext, data);
            }

            @Override
            public void onFailed(int code, String msg) {
                if (code == UserAction.CODE_ANTI_LOGIN) {
                    SSToast.showToast(mContext, msg, true, true);
                } else {
                    SSToast.showToast(mContext, msg, false, true);
                }
            }
        });
    }

    /**
     * Writes the flag read by the login listener, then swaps the title, the visible field group
     * and the right-hand link. It also rebinds tv_left to the listener for the opposite mode, and
     * typed field contents stay across switches.
     */
    final void setLoginByPwd(boolean pwdLogin) {
        isPwdLogin = pwdLogin;
        if (pwdLogin) {
            ((TextView) findViewById(ResourceHelper.getIdByName(mContext, "id", "title_name")))
                    .setText(ResourceHelper.getStringById(mContext, "ssc_login_title"));
            ll_code_login.setVisibility(View.GONE);
            ll_pwd_login.setVisibility(View.VISIBLE);
            tv_right.setVisibility(View.VISIBLE);
            tv_right.setText(ResourceHelper.getStringById(mContext, "ssc_forget_pwd"));
            tv_left.setText(ResourceHelper.getStringById(mContext, "ssc_login_phone"));
            tv_left.setOnClickListener(phone_login);
        } else {
            ((TextView) findViewById(ResourceHelper.getIdByName(mContext, "id", "title_name")))
                    .setText(ResourceHelper.getStringById(mContext, "ssc_register_title"));
            ll_pwd_login.setVisibility(View.GONE);
            ll_code_login.setVisibility(View.VISIBLE);
            tv_right.setVisibility(View.GONE);
            tv_left.setText(ResourceHelper.getStringById(mContext, "ssc_login_pwd"));
            tv_left.setOnClickListener(pwd_login);
        }
    }
}
