/*
 * Shows a simple message dialog with up to two buttons, built from the ssc_dialog_normal layout.
 * The constructor stores the message, labels and listeners, then initView looks up the views and
 * wires them, so the fields must be set before initView runs. configPwd can be chained after
 * construction to add the current user's name and password lines to the same dialog.
 */
package com.valvobex.center.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.valvobex.center.bean.UserBean;
import com.valvobex.center.controller.LoginController;
import com.valvobex.utils.ResourceHelper;

public class NormalDialog extends BaseDialog {
    private TextView tv_msg, tv_user, tv_pwd;
    private Button btn_left, btn_right;
    private String content, btnLeft, btnRight;
    private View.OnClickListener lisLeft, lisRight;

    public NormalDialog(Context context, String content, String btnleft, View.OnClickListener lisleft,
                        String btnright, View.OnClickListener lisRight) {
        super(context);
        this.setContentView(ResourceHelper.getIdByName(context,"layout","ssc_dialog_normal"));
        this.content = content;
        this.btnLeft = btnleft;
        this.lisLeft = lisleft;
        this.btnRight = btnright;
        this.lisRight = lisRight;
        initView();
    }

    /**
     * Chainable, and must follow the constructor because it writes to views found by initView.
     * With false it changes nothing. With true it reads the current user from LoginController,
     * shows the user and password rows with their localized prefixes, and replaces the message
     * with two tip strings separated by a blank line, left-aligned.
     */
    public NormalDialog configPwd(boolean isHasPwd) {
        if (isHasPwd) {
            UserBean curr = LoginController.getInstance().getCurrUser();
            tv_user.setText(ResourceHelper.getStringById(mContext,"ssc_bind_user") + curr.getUName());
            tv_pwd.setText(ResourceHelper.getStringById(mContext,"ssc_bind_pwd") + curr.getPwd());
            tv_user.setVisibility(View.VISIBLE);
            tv_pwd.setVisibility(View.VISIBLE);
            tv_msg.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
            tv_msg.setText(ResourceHelper.getStringById(mContext,"ssc_bind_tip")+"\n\n"+ResourceHelper.getStringById(mContext,"ssc_bind_tip1"));

        }
        return this;
    }

    private void initView() {
        tv_msg = findViewById(ResourceHelper.getIdByName(mContext,"id","tv_msg"));
        tv_user = findViewById(ResourceHelper.getIdByName(mContext,"id","tv_user"));
        tv_pwd = findViewById(ResourceHelper.getIdByName(mContext,"id","tv_pwd"));
        btn_left = findViewById(ResourceHelper.getIdByName(mContext,"id","btn_left"));
        btn_right = findViewById(ResourceHelper.getIdByName(mContext,"id","btn_right"));

        // An empty or null message keeps whatever text the layout already holds.
        if (!TextUtils.isEmpty(content)) {
            tv_msg.setText(content);
        }
        // An empty or null label hides the button entirely, and a label with a null listener gives
        // a button that only closes the dialog. On click the dialog is dismissed before the
        // caller's listener runs, so the listener sees an already closed dialog.
        if (TextUtils.isEmpty(btnLeft)) {
            btn_left.setVisibility(View.GONE);
        } else {
            btn_left.setText(btnLeft);
            btn_left.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    if (lisLeft != null) {
                        lisLeft.onClick(v);
                    }
                }
            });
        }

        if (TextUtils.isEmpty(btnRight)) {
            btn_right.setVisibility(View.GONE);
        } else {
            btn_right.setText(btnRight);
            btn_right.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    if (lisRight != null) {
                        lisRight.onClick(v);
                    }
                }
            });
        }
    }
}
