/*
 * Lets the signed-in user link a phone number: pick an area code, request a verification code,
 * then submit the phone and code. Both server actions share one onClick, which validates the phone
 * first and then branches on the clicked view's id. The area code lives in areaCode, starts at 86,
 * and is changed only by the lazily built popup list in selectAreaCode. A CountDownTimer created
 * after a code is sent keeps the send link disabled for a minute and is cancelled in onStop. A
 * successful bind updates and saves the current user and closes the dialog, which fires the
 * dismiss listener given to the constructor.
 */
package com.valvobex.center.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.valvobex.center.adapter.AreaListAdapter;
import com.valvobex.center.controller.DBHelper;
import com.valvobex.center.controller.LoginController;
import com.valvobex.center.controller.UserAction;
import com.valvobex.utils.ResourceHelper;
import com.valvobex.utils.SDKUtils;
import com.valvobex.utils.http.HttpListener;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class PhoneBindDialog extends BaseDialog implements View.OnClickListener {
    private LinearLayout ll_edit;
    private PopupWindow popupWindow;
    private EditText et_phone, et_code;
    private ImageView iv_clear_phone;
    private TextView tv_acode;
    private TextView tv_vcode;
    /**
     * Numeric area code sent with every request. It also decides whether the local phone-format
     * check in onClick applies.
     */
    private int areaCode = 86;
    /**
     * Null until a code is sent successfully, and a new one is created for each successful send.
     */
    private CountDownTimer timer;

    public PhoneBindDialog(Context context, DialogInterface.OnDismissListener listener) {
        super(context);
        this.setContentView(ResourceHelper.getIdByName(mContext, "layout", "ssc_phone_bind"));
        setView(ResourceHelper.getStringById(mContext, "ssc_bind_title"), false, true);
        ll_edit = findViewById(ResourceHelper.getIdByName(mContext, "id", "ll_edit"));
        et_phone = findViewById(ResourceHelper.getIdByName(mContext, "id", "et_phone"));
        iv_clear_phone = findViewById(ResourceHelper.getIdByName(mContext, "id", "iv_clear_phone"));
        et_code = findViewById(ResourceHelper.getIdByName(mContext, "id", "et_code"));
        tv_acode = findViewById(ResourceHelper.getIdByName(mContext, "id", "tv_area_code"));
        tv_vcode = findViewById(ResourceHelper.getIdByName(mContext, "id", "tv_vcode"));
        tv_vcode.setOnClickListener(this);
        // The send-code link and the bind button both route to this class's onClick.
        findViewById(ResourceHelper.getIdByName(mContext, "id", "btn_bind")).setOnClickListener(this);
        findViewById(ResourceHelper.getIdByName(mContext, "id", "rl_area_code")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectAreaCode();
            }
        });
        // Shows the clear icon only while the phone field has text. Tapping the icon empties the
        // field, which in turn hides the icon again.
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
        iv_clear_phone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                et_phone.setText("");
            }
        });
        setOnDismissListener(listener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The countdown ends with the dialog, whichever way it is dismissed.
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * On first use builds the popup from the JSON array stored in shared preferences under areas,
     * and later calls reuse that popup. If the stored value is missing, malformed or empty, a
     * toast is shown and popupWindow stays null, so the next tap reads the preferences again. The
     * soft keyboard is hidden before showing so it does not cover the list.
     */
    private void selectAreaCode() {
        // 弹出列表
        if (popupWindow != null) {
            // 软键盘消失
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(this.getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
            // showAsDropDown puts the popup below ll_edit. The negative y offset of its measured
            // height lifts it up to start at the edit row's top edge, covering it.
            popupWindow.showAsDropDown(ll_edit, 0, -ll_edit.getMeasuredHeight());
        } else {
            final List<String> areas = new ArrayList<>();
            try {
                JSONArray jsonArray = new JSONArray(SDKUtils.getSP(mContext, "areas", ""));
                if (jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        areas.add(jsonArray.getString(i));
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
                        // Each entry must hold a plus sign followed by a number. For an entry
                        // X+44, split gives [X, 44], areaCode becomes 44 and the label shows +44.
                        String[] area = areas.get(position).split("\\+");
                        areaCode = Integer.parseInt(area[1]);
                        tv_acode.setText("+" + areaCode);
                    }
                });
                popupWindow = new PopupWindow(lv, SDKUtils.dip2px(mContext, 280), SDKUtils.dip2px(mContext, 150));
                // Set so that a tap outside the popup closes it, with a white background behind
                // the list.
                popupWindow.setFocusable(true);
                popupWindow.setOutsideTouchable(true);
                popupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
                popupWindow.setClippingEnabled(false);
                // 软键盘消失
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(this.getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
                popupWindow.showAsDropDown(ll_edit, 0, -ll_edit.getMeasuredHeight());
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Eleven digits beginning with 1: for example 13800138000 passes, while 1380013800 (ten
        // digits) or 23800138000 fails. The pattern is only enforced for area code 86, so other
        // codes accept any non-empty text.
        Pattern p = Pattern.compile("^[1][0123456789]\\d{9}$");
        final String phone = et_phone.getText().toString().trim();
        // An empty phone stops both actions, whichever view was clicked.
        if (TextUtils.isEmpty(phone)) {
            SSToast.showToast(mContext, ResourceHelper.getStringById(mContext, "ssc_hint_phone"), false, true);
        } else {
            if (areaCode == 86) {
                if (!p.matcher(phone).matches()) {
                    SSToast.showToast(mContext, ResourceHelper.getStringById(mContext, "ssc_phone_error"), false, true);
                    return;
                }
            }
            if (v.getId() == ResourceHelper.getIdByName(mContext, "id", "tv_vcode")) {
                // Disabled before the request so repeated taps cannot send again. It is re-enabled
                // on failure or when the countdown ends.
                tv_vcode.setEnabled(false);
                UserAction.sendVCode(mContext, 2, areaCode, phone, new HttpListener() {
                    @Override
                    public void onResponse(JSONObject obj) {
                        SSToast.showToast(mContext, ResourceHelper.getStringById(mContext, "ssc_send_success"), false, true);
                        // Counts 60 seconds in one-second ticks and shows whole seconds left; for
                        // example, 45300 ms left shows 45s.
                        timer = new CountDownTimer(60000, 1000) {
                            @Override
                            public void onTick(long millisUntilFinished) {
                                tv_vcode.setText(millisUntilFinished / 1000 + "s");
                            }

                            @Override
                            public void onFinish() {
                                tv_vcode.setEnabled(true);
                                tv_vcode.setText(ResourceHelper.getStringById(mContext, "ssc_send_again"));
                            }
                        }.start();
                    }

                    @Override
                    public void onFailed(int code, String msg) {
                        SSToast.showToast(mContext, msg, false, true);
                        tv_vcode.setEnabled(true);
                    }
                });

            }
            if (v.getId() == ResourceHelper.getIdByName(mContext, "id", "btn_bind")) {
                String vcode = et_code.getText().toString().trim();
                if (TextUtils.isEmpty(vcode)) {
                    SSToast.showToast(mContext, ResourceHelper.getStringById(mContext, "ssc_hint_num"), false, true);
                } else {
                    // Reads the token of the current user from LoginController to authenticate the
                    // bind request.
                    UserAction.bind(mContext, LoginController.getInstance().getCurrUser().getToken(), areaCode, phone, vcode, new HttpListener() {
                        @Override
                        public void onResponse(JSONObject obj) {
                            // On success the dialog closes, then the in-memory user gets the new
                            // phone and is written back through DBHelper.saveUser.
                            dismiss();
                            SSToast.showToast(mContext, ResourceHelper.getStringById(mContext, "ssc_bind_success"), false, true);
                            LoginController.getInstance().getCurrUser().setPhone(phone);
                            DBHelper.getInstance().saveUser(LoginController.getInstance().getCurrUser());
                        }

                        @Override
                        public void onFailed(int code, String msg) {
                            SSToast.showToast(mContext, msg, false, true);
                        }
                    });
                }
            }

        }
    }
}
