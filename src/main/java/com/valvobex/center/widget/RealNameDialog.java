/*
 * Builds a non-cancelable dialog in which the user types a name and an ID number, checks both
 * locally, then submits them for verification. The isSuccess flag is the state shared between the
 * submit callback and the dismiss listener: the success path sets it before calling dismiss(), and
 * the listener reports 1000 or 1001 to the SDK listener from it. A reward banner appears only when
 * both stored reward values are present. The left title button dismisses and logs out, the right
 * one dismisses and forwards the click to the caller's close listener.
 */
package com.valvobex.center.widget;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvobex.center.SSCenter;
import com.valvobex.center.controller.DBHelper;
import com.valvobex.center.controller.LoginController;
import com.valvobex.center.controller.ThirdLoginController;
import com.valvobex.center.controller.UserAction;
import com.valvobex.utils.IdcardNoValidateUtil;
import com.valvobex.utils.ResourceHelper;
import com.valvobex.utils.SDKUtils;
import com.valvobex.utils.http.HttpListener;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class RealNameDialog extends BaseDialog {
    /**
     * Package-private so IdVerifyClickListener can set it too; it is read only when the dialog is
     * dismissed.
     */
    boolean isSuccess = false;

    public RealNameDialog(final Context context, final View.OnClickListener closeListener) {
        super(context);

        setContentView(ResourceHelper.getIdByName(mContext, "layout", "ssc_id_verify"));
        // The flags passed to setView depend on whether the caller supplied a close listener.
        if (closeListener == null) {
            setView(ResourceHelper.getStringById(mContext, "ssc_real_name_title"), true, false);
        } else {
            setView(ResourceHelper.getStringById(mContext, "ssc_real_name_title"), false, true);
        }
        // Back presses and outside touches cannot close the dialog, so it only closes through the
        // dismiss() calls below.
        setCancelable(false);
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Every dismiss path reaches here, including logout and close. A successful
                // verification reports 1000 to the SDK listener, any other close 1001.
                if (isSuccess) {


                    if (SSCenter.getInstance().getListener() != null) {

                        SSCenter.getInstance().getListener().onRealName(1000);


                    }
                } else {
                    if (SSCenter.getInstance().getListener() != null) {
                        SSCenter.getInstance().getListener().onRealName(1001);
                    }
                }
            }
        });

        String rewardsUrl = SDKUtils.getSP(mContext, "rewardsUrl", "");
        String rewardsTxt = SDKUtils.getSP(mContext, "rewardsDesc", "");
        // The banner stays hidden unless both stored values are non-empty; either key missing
        // falls back to "" and hides it.
        if (!TextUtils.isEmpty(rewardsUrl) && !TextUtils.isEmpty(rewardsTxt)) {
            findViewById(ResourceHelper.getIdByName(mContext, "id", "ll_idRewards")).setVisibility(View.VISIBLE);
            final TextView tv = findViewById(ResourceHelper.getIdByName(mContext, "id", "tv_rewards_desc"));
            tv.setText(rewardsTxt);
            final ImageView rewardsImg = findViewById(ResourceHelper.getIdByName(mContext, "id", "img_rewards"));
            // Pivots at half the view's own width and height, so the placeholder spins in place,
            // one turn per 1500 ms, until the image arrives.
            RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            //使用线性变换
            rotate.setInterpolator(new LinearInterpolator());
            rotate.setDuration(1500);
            rotate.setRepeatCount(Animation.INFINITE);
            rewardsImg.startAnimation(rotate);
            // The handler runs on the main looper so the callback may touch the views; a
            // non-negative msg.what is taken as a loaded bitmap in msg.obj, while a negative one
            // leaves the spinner turning.
            new ThirdLoginController.LoadThumbImgTask(mContext, rewardsUrl, 1, new Handler(Looper.getMainLooper(), new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    if (msg.what > -1) {
                        rewardsImg.clearAnimation();
                        rewardsImg.setImageBitmap((Bitmap) msg.obj);
                    }
                    return false;
                }
            })).start();
        }


        // Dismissing first reports 1001, since isSuccess is still false, before the logout runs.
        findViewById(ResourceHelper.getIdByName(mContext, "id", "title_left")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                SSCenter.getInstance().logout();
            }
        });


        // Dismiss reports 1001 first, then the same clicked view is passed to the caller's
        // listener.
        findViewById(ResourceHelper.getIdByName(mContext, "id", "title_right")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                closeListener.onClick(v);
            }
        });

        final EditText et_name = findViewById(ResourceHelper.getIdByName(mContext, "id", "ssc_et_name"));
        final EditText et_id = findViewById(ResourceHelper.getIdByName(mContext, "id", "ssc_et_id_num"));
        findViewById(ResourceHelper.getIdByName(mContext, "id", "ssc_btn_id_bind")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = et_name.getText().toString().trim();
                // The whole trimmed name must consist of characters from the listed CJK range, a
                // period, a middle dot or the two extra code points; for example any Latin letter
                // or inner space fails. {0,} would accept an empty string, which is why emptiness
                // is checked separately.
                Pattern p = Pattern.compile("^[\u4e00-\u9fa5.\u00B7\u36c3\u4dae]{0,}$");
                if (!TextUtils.isEmpty(name) && p.matcher(name).matches()) {
                    // The ID is only checked once the name passes, so with both invalid only the
                    // name hint is shown.
                    String num = et_id.getText().toString().trim();
                    if (!TextUtils.isEmpty(num) && IdcardNoValidateUtil.is18ByteIdCardComplex(num)) {
                        // Requires a logged-in current user, since its token is read here without
                        // a null check.
                        UserAction.idVerify(mContext, LoginController.getInstance().getCurrUser().getToken(), name, num, new HttpListener() {
                            @Override
                            public void onResponse(final JSONObject data) throws JSONException {
                                SSToast.showToast(mContext, ResourceHelper.getStringById(mContext, "ssc_real_name_success"), false, true);
                                // Set before dismiss() so the dismiss listener reports success.
                                isSuccess = true;
                                dismiss();
                                LoginController.getInstance().getCurrUser().setAge(data.getInt("age"));
                                LoginController.getInstance().getCurrUser().setLoginedTime(0);
                                DBHelper.getInstance().saveUser(LoginController.getInstance().getCurrUser());
                                DBHelper.getInstance().updateLoginedTime(LoginController.getInstance().getCurrUser());
                                JSONObject antiAddiction = new JSONObject();
                                antiAddiction.put("antiAddicationMode", data.optInt("antiAddicationMode"));
                                antiAddiction.put("isHoliday", data.optInt("isHoliday"));
                                // Cast requires the dialog to have been built with an Activity
                                // context, otherwise it throws ClassCastException.
                                LoginController.getInstance().doAntiAddiction(((Activity) mContext), antiAddiction);
                            }

                            @Override
                            public void onFailed(int code, String msg) {
                                // This code closes the dialog (reporting 1001), shows the message
                                // with the long duration and logs out; any other code keeps the
                                // dialog open for another try.
                                if (code == UserAction.CODE_ANTI_VERIFY) {
                                    dismiss();
                                    SSToast.showToast(mContext, msg, true, true);
                                    SSCenter.getInstance().logout();
                                } else {
                                    SSToast.showToast(mContext, msg, false, true);
                                }
                            }
                        });
                    } else {
                        SSToast.showToast(mContext, ResourceHelper.getStringById(mContext, "ssc_id_card_hint"), false, true);
                    }
                } else {
                    SSToast.showToast(mContext, ResourceHelper.getStringById(mContext, "ssc_real_name_hint"), false, true);
                }
            }
        });

        final ImageView iv_show_id = findViewById(ResourceHelper.getIdByName(mContext, "id", "iv_show_id"));
        iv_show_id.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switching between the masked and visible password input types toggles whether
                // the ID is readable; setSelection puts the cursor back at the end after the type
                // change.
                if (showID) {
                    showID = false;
                    et_id.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    et_id.setSelection(et_id.length());
                    iv_show_id.setImageResource(ResourceHelper.getIdByName(mContext, "drawable", "ssc_ic_hide_pwd"));
                } else {
                    showID = true;
                    et_id.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    et_id.setSelection(et_id.length());
                    iv_show_id.setImageResource(ResourceHelper.getIdByName(mContext, "drawable", "ssc_ic_show_pwd"));
                }
            }
        });
    }

    /**
     * Whether the ID is currently shown in clear; it starts false, so the first tap reveals it.
     */
    private boolean showID = false;
}
