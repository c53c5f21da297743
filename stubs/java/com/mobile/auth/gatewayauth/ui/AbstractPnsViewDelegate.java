/*
 * Stand-in for Aliyun one-key login's AbstractPnsViewDelegate (com.mobile.auth.gatewayauth.ui):
 * gives the app's code the custom view PhoneNumberAuthHelper inflated into its login page.
 */
package com.mobile.auth.gatewayauth.ui;

import android.content.Context;
import android.view.View;

public abstract class AbstractPnsViewDelegate {

    private View mRootView;
    private Context mContext;

    /** Called by PhoneNumberAuthHelper before onViewCreated. */
    public void setRootViewAndContext(View rootView, Context context) {
        mRootView = rootView;
        mContext = context;
    }

    public abstract void onViewCreated(View view);

    public View findViewById(int id) {
        return mRootView.findViewById(id);
    }

    public Context getContext() {
        return mContext;
    }
}
