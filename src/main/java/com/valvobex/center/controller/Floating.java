/*
 * Keeps at most one floating widget per app session and forwards show, hide, rotation and teardown
 * calls to it. The widget is either a plain float or a side-bar float, chosen by whether a
 * side-bar URL is given. Only the side-bar float can open pages and show a red point, which
 * appears after a server query. createFloat must run first, because every other call does nothing
 * until a widget exists.
 */
package com.valvobex.center.controller;

import android.app.Activity;
import android.text.TextUtils;

import com.valvobex.center.SSCenter;
import com.valvobex.center.widget.FloatSideView;
import com.valvobex.center.widget.FloatView;
import com.valvobex.utils.http.HttpListener;

import org.json.JSONObject;

public class Floating {
    private static Floating sFloat;
    /**
     * At most one of these two fields is non-null after createFloat, and every method checks both
     * before forwarding.
     */
    protected FloatView mFloatView;
    protected FloatSideView mFloatSideView;

    public static synchronized Floating getInstance() {
        if (sFloat == null) {
            sFloat = new Floating();
        }
        return sFloat;
    }

    public void createFloat(Activity activity, String accountUrl, String customerUrl, String sideUrl) {
        // Removes the windows of any earlier float first, so calling this again on each login
        // never leaves two floats on screen.
        destroyFloat();
        // A null or empty sideUrl selects the plain float. Any other value selects the side-bar
        // float.
        if (TextUtils.isEmpty(sideUrl)) {
            mFloatView = new FloatView(activity, accountUrl, customerUrl);
        } else {
            mFloatSideView = new FloatSideView(activity, accountUrl, customerUrl, sideUrl);
        }
    }

    public void showFloat() {
        if (mFloatView != null) {
            mFloatView.showFloat();
        }
        if (mFloatSideView != null) {
            mFloatSideView.showFloat();
        }
    }

    /**
     * Reads the current user's token and the role bean before sending anything, so a logged-in
     * user and a role must already exist. The float is checked again in the callback because
     * destroyFloat may have run before the reply arrived.
     */
    public void hasRedPoint(Activity activity) {
        if (mFloatSideView != null) {
            UserAction.queryFloat(activity, LoginController.getInstance().getCurrUser().getToken(),
                    SSCenter.getInstance().getRoleBean().getServerId(),
                    SSCenter.getInstance().getRoleBean().getRoleId(), new HttpListener() {
                        @Override
                        public void onResponse(JSONObject responseObj) {
                            // The float may be gone by the time the answer arrives.
                            if (responseObj.optInt("hasRewards") == 1 && mFloatSideView != null) {
                                mFloatSideView.createRedPoint();
                            }
                        }
                    });
        }
    }

    public void openFloatByUrl(String url) {
        if (mFloatSideView != null) {
            mFloatSideView.showPopByWin(url);
        }
    }

    public void hideFloat() {
        if (mFloatView != null) {
            mFloatView.hideFloat();
        }
        if (mFloatSideView != null) {
            mFloatSideView.hideFloat();
        }
    }

    public void onConfigurationChanged() {
        if (mFloatView != null) {
            mFloatView.onConfigurationChanged();
        }
        if (mFloatSideView != null) {
            mFloatSideView.onConfigurationChanged();
        }
    }

    public void destroyFloat() {
        if (mFloatView != null) {
            mFloatView.removeAllWindow();
        }
        if (mFloatSideView != null) {
            mFloatSideView.removeAllWindow();
        }
        // Both fields are cleared after removal, so show and hide calls after destroy do nothing
        // until the next createFloat.
        mFloatView = null;
        mFloatSideView = null;
    }
}
