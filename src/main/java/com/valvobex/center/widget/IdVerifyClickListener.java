/*
 * Sends a real-name verification request built from a name and ID number captured at construction,
 * using the current user's token, and reports the result through the given RealNameDialog. On
 * success it shows a confirmation, sets the dialog's success flag and closes it, then stores the
 * returned age on the current user, resets its logged time, saves the user and passes the
 * anti-addiction settings on. On failure it only shows the server's message, leaving the dialog
 * open.
 */
package com.valvobex.center.widget;

import android.app.Activity;
import android.view.View;

import com.valvobex.center.controller.DBHelper;
import com.valvobex.center.controller.LoginController;
import com.valvobex.center.controller.UserAction;
import com.valvobex.utils.ResourceHelper;
import com.valvobex.utils.http.HttpListener;

import org.json.JSONException;
import org.json.JSONObject;

class IdVerifyClickListener implements View.OnClickListener {
    private final RealNameDialog dialog;
    private final String name;
    private final String num;

    IdVerifyClickListener(final RealNameDialog dialog, final String name, final String num) {
        this.dialog = dialog;
        this.name = name;
        this.num = num;
    }

    @Override
    public void onClick(View v) {
        UserAction.idVerify(dialog.mContext, LoginController.getInstance().getCurrUser().getToken(), name, num, new HttpListener() {
            @Override
            public void onResponse(JSONObject data) throws JSONException {
                SSToast.showToast(dialog.mContext, ResourceHelper.getStringById(dialog.mContext, "ssc_real_name_success"), false, true);
                // Must be set before dismiss(), because dismissing runs the dialog's dismiss
                // listener, which reads this flag to report 1000 instead of 1001.
                dialog.isSuccess = true;
                dialog.dismiss();
                // getInt throws JSONException if "age" is absent; by then the dialog is already
                // closed and success already reported.
                LoginController.getInstance().getCurrUser().setAge(data.getInt("age"));
                LoginController.getInstance().getCurrUser().setLoginedTime(0);
                DBHelper.getInstance().saveUser(LoginController.getInstance().getCurrUser());
                DBHelper.getInstance().updateLoginedTime(LoginController.getInstance().getCurrUser());
                JSONObject object = new JSONObject();
                // optInt yields 0 when a key is missing, so these two fields never throw.
                object.put("antiAddicationMode", data.optInt("antiAddicationMode"));
                object.put("isHoliday", data.optInt("isHoliday"));
                LoginController.getInstance().doAntiAddiction((Activity) dialog.mContext, object);
            }

            @Override
            public void onFailed(int code, String msg) {
                SSToast.showToast(dialog.mContext, msg, false, true);
            }
        });

    }
}
