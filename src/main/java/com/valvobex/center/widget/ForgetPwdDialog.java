package com.valvobex.center.widget;

import android.content.ClipData;
import android.content.ClipboardManager;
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
        customerQQ = SDKUtils.getSP(mContext, "customerQQ", "");
        wxOfficeNo = SDKUtils.getSP(mContext, "wxOfficeNo", "示例乐园");

        setContentView(ResourceHelper.getIdByName(mContext, "layout", "ssc_forget_pwd"));
        setView(ResourceHelper.getStringById(mContext, "ssc_forget_pwd"), false, false);

        TextView tv_qq = (TextView) findViewById(ResourceHelper.getIdByName(mContext, "id", "tv_qq"));
        tv_qq.setText(customerQQ);
        tv_qq.setOnClickListener(this);
        TextView tv_wx = (TextView) findViewById(ResourceHelper.getIdByName(mContext, "id", "tv_wx"));
        tv_wx.setText(wxOfficeNo);
        tv_wx.setOnClickListener(this);
        findViewById(ResourceHelper.getIdByName(mContext, "id", "btn_cancel")).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == ResourceHelper.getIdByName(mContext, "id", "tv_qq")) {
            if (TextUtils.isEmpty(customerQQ)) {
                SSToast.showToast(mContext, ResourceHelper.getStringById(mContext, "ssc_chat_qq_null"), false, true);
                return;
            }
            SDKUtils.qqChat(mContext, customerQQ);
        }
        if (v.getId() == ResourceHelper.getIdByName(mContext, "id", "tv_wx")) {
            // Same steps as ContactDialog: copy the name, then offer to open WeChat.
            ClipboardManager cmb = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
            cmb.setPrimaryClip(ClipData.newPlainText(null, wxOfficeNo));
            new NormalDialog(mContext,
                    ResourceHelper.getStringById(mContext, "ssc_start_wx_tips2").replace("示例乐园", wxOfficeNo),
                    ResourceHelper.getStringById(mContext, "ssc_cancel"), null,
                    ResourceHelper.getStringById(mContext, "ssc_open"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SDKUtils.startWXClient(mContext);
                }
            }).show();
        }
        if (v.getId() == ResourceHelper.getIdByName(mContext, "id", "btn_cancel")) {
            dismiss();
        }
    }
}
