/*
 * Supplies the protocol-dialog callback for guest sign-in. Agreeing sends a visitor login request
 * and, on success, closes the given dialog and passes the response to LoginController; declining
 * does nothing.
 */
package com.valvobex.center.widget;

import android.app.Activity;

import com.valvobex.center.controller.LoginController;
import com.valvobex.center.controller.UserAction;
import com.valvobex.utils.http.HttpListener;

import org.json.JSONException;
import org.json.JSONObject;

class VisitorAgreeCallBack implements ProtocolDialog.ReadCallBack {
    final MainLoginDialog dialog;

    VisitorAgreeCallBack(MainLoginDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void agree() {
        UserAction.visitorLogin(dialog.mContext, new HttpListener() {
            @Override
            public void onResponse(JSONObject data) throws JSONException {
                dialog.dismiss();
                LoginController.getInstance().loginSuccess((Activity) dialog.mContext, data);
            }

            @Override
            public void onFailed(int code, String msg) {
                // A failed request only shows the server message, and the login dialog stays open.
                SSToast.showToast(dialog.mContext, msg, false, true);
            }
        });
    }

    @Override
    public void denial() {
        // 空实现
    }
}
