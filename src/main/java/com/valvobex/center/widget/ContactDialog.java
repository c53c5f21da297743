/*
 * Shows contact options read from shared preferences: a chat entry, a phone entry, and an official
 * account name that can be copied. The chat and phone values are read on each click, so an empty
 * one produces a toast instead of an action. copyWxOfficeNo is static and package-visible, so
 * other dialogs in the package can reuse its copy-and-open prompt.
 */
package com.valvobex.center.widget;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.valvobex.utils.ResourceHelper;
import com.valvobex.utils.SDKUtils;

public class ContactDialog extends BaseDialog implements View.OnClickListener {

    private String wxOfficeNo;
    public ContactDialog(Context context) {
        super(context);
        // Uses the fixed default here when the preference is absent, so the tip row below is
        // hidden only when an empty value was saved.
        wxOfficeNo = SDKUtils.getSP(mContext, "wxOfficeNo", "示例乐园");

        setContentView(ResourceHelper.getIdByName(context,"layout", "ssc_contact_cus"));
        setView(ResourceHelper.getStringById(mContext,"ssc_contact_us_title"), false, true);

        findViewById(ResourceHelper.getIdByName(mContext, "id", "rl_qq")).setOnClickListener(this);
        findViewById(ResourceHelper.getIdByName(mContext, "id", "rl_tel")).setOnClickListener(this);

        ((TextView)findViewById(ResourceHelper.getIdByName(mContext, "id", "tv_wxn"))).setText(wxOfficeNo);
        findViewById(ResourceHelper.getIdByName(mContext, "id", "tv_wxn")).setOnClickListener(this);

        if (TextUtils.isEmpty(wxOfficeNo)) {
            findViewById(ResourceHelper.getIdByName(mContext, "id", "ll_tip_wxofficeno")).setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        if(v.getId()==ResourceHelper.getIdByName(mContext, "id", "rl_qq")){
            // A missing or empty customerQQ shows a toast and returns before SDKUtils.qqChat is
            // called.
            String qq=SDKUtils.getSP(mContext,"customerQQ","");
            if(TextUtils.isEmpty(qq)){
                SSToast.showToast(mContext,ResourceHelper.getStringById(mContext,"ssc_chat_qq_null"),false,true);
                return;
            }
            SDKUtils.qqChat(mContext, qq);
        }
        if(v.getId()==ResourceHelper.getIdByName(mContext, "id", "rl_tel")){
            // The same check applies to customerTEL before SDKUtils.callUS.
            String tel=SDKUtils.getSP(mContext,"customerTEL","");
            if(TextUtils.isEmpty(tel)){
                SSToast.showToast(mContext,ResourceHelper.getStringById(mContext,"ssc_call_tel_null"),false,true);
                return;
            }
            SDKUtils.callUS(mContext, tel);
        }
        if(v.getId()==ResourceHelper.getIdByName(mContext,"id","tv_wxn")){
            copyWxOfficeNo(mContext, wxOfficeNo);
        }
    }

    /**
     * Copies the official-account name and offers to open WeChat; ForgetPwdDialog does the same.
     */
    static void copyWxOfficeNo(final Context mContext, String wxOfficeNo) {
        String message;
        try {
            // The tip text contains the same literal used as the default name, and that literal is
            // replaced with the actual name.
            message=ResourceHelper.getStringById(mContext,"ssc_start_wx_tips2").replace("示例乐园",wxOfficeNo);
            //已复制到粘贴板
            ClipboardManager cmb = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clipData = ClipData.newPlainText(null, wxOfficeNo);
            cmb.setPrimaryClip(clipData);
        }catch (Exception e){
            message=ResourceHelper.getStringById(mContext,"ssc_start_wx_tips1").replace("示例乐园",wxOfficeNo);
        }
        // Cancel has no listener; the open button calls SDKUtils.startWXClient.
        new NormalDialog(mContext,message,ResourceHelper.getStringById(mContext,"ssc_cancel"), null
                ,ResourceHelper.getStringById(mContext,"ssc_open"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SDKUtils.startWXClient(mContext);
            }
        }).show();
    }
}
