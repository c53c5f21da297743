/*
 * Builds a customer-service help dialog. The QQ number and the WeChat official-account name are
 * read from shared settings once, in the constructor. They are shown in two text views, and taps
 * on those views or on the cancel button are handled in onClick. Changing the stored settings
 * later does not update a dialog that already exists.
 */
package com.valvobex.center.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.valvobex.utils.ResourceHelper;
import com.valvobex.utils.SDKUtils;

/**
 * There is no reset-password request, so this dialog sends the user to customer service: it shows
 * the stored QQ and WeChat official account, which open QQ chat or copy the name and open WeChat.
 */
public class ForgetPwdDialog extends BaseDialog implements View.OnClickListener {

    private String customerQQ;
    private String wxOfficeNo;

    public ForgetPwdDialog(Context context) {
        super(context);
        // An empty default means no QQ number is stored. onClick then shows the ssc_chat_qq_null
        // toast instead of opening a chat.
        customerQQ = SDKUtils.getSP(mContext, "customerQQ", "");
        // The WeChat name has a fallback, so something is shown when the setting was never stored.
        wxOfficeNo = SDKUtils.getSP(mContext, "wxOfficeNo", "示例乐园");

        setContentView(ResourceHelper.getIdByName(mContext, "layout", "ssc_forget_pwd"));
        setView(ResourceHelper.getStringById(mContext, "ssc_forget_pwd"), false, false);

        TextView tv_qq = findViewById(ResourceHelper.getIdByName(mContext, "id", "tv_qq"));
        tv_qq.setText(customerQQ);
        tv_qq.setOnClickListener(this);
        TextView tv_wx = findViewById(ResourceHelper.getIdByName(mContext, "id", "tv_wx"));
        tv_wx.setText(wxOfficeNo);
        tv_wx.setOnClickListener(this);
        findViewById(ResourceHelper.getIdByName(mContext, "id", "btn_cancel")).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Ids are found by resource name at run time, so each check repeats the lookup. The three
        // ids have different names, so at most one branch acts on a tap.
        if (v.getId() == ResourceHelper.getIdByName(mContext, "id", "tv_qq")) {
            if (TextUtils.isEmpty(customerQQ)) {
                SSToast.showToast(mContext, ResourceHelper.getStringById(mContext, "ssc_chat_qq_null"), false, true);
                return;
            }
            SDKUtils.qqChat(mContext, customerQQ);
        }
        if (v.getId() == ResourceHelper.getIdByName(mContext, "id", "tv_wx")) {
            // Copying and opening WeChat is left to ContactDialog. This dialog stays open
            // afterwards.
            ContactDialog.copyWxOfficeNo(mContext, wxOfficeNo);
        }
        if (v.getId() == ResourceHelper.getIdByName(mContext, "id", "btn_cancel")) {
            dismiss();
        }
    }
}
