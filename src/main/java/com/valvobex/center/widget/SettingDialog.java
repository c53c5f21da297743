/*
 * Dialog with two switches, auto-login and floating window. Toggles are only recorded in fields
 * while the dialog is open and applied on dismiss: auto-login is written to stored preferences
 * only if it differs from the stored value, and the floating window is destroyed if that switch
 * was turned off.
 */
package com.valvobex.center.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.valvobex.center.controller.Floating;
import com.valvobex.utils.ResourceHelper;
import com.valvobex.utils.SDKUtils;

public class SettingDialog extends BaseDialog {

    private Switch sw_auto, sw_float;
    private boolean isAutoLogin;
    /**
     * Starts true regardless of the float switch's shown state, so only a change event during this
     * dialog can make it false.
     */
    private boolean isShowFloat = true;
    private boolean isChecked;

    public SettingDialog(Context context) {
        super(context);

        setContentView(ResourceHelper.getIdByName(mContext, "layout", "ssc_float_setting"));

        setView(ResourceHelper.getStringById(context, "ssc_float_menu_setting"), false, true);

        initView();
    }

    private void initView() {
        sw_auto = findViewById(ResourceHelper.getIdByName(mContext, "id", "sw_auto"));
        sw_float = findViewById(ResourceHelper.getIdByName(mContext, "id", "sw_float"));

        // Defaults to true when no value has been stored yet.
        isAutoLogin = SDKUtils.getSP(mContext, "isAutoLogin", true);
        sw_auto.setChecked(isAutoLogin);
        // Starts equal to the stored value, so dismissing without touching the switch writes
        // nothing.
        isChecked = isAutoLogin;

        sw_auto.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The qualified name is needed because the parameter shadows the field.
                SettingDialog.this.isChecked = isChecked;
            }
        });

        sw_float.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isShowFloat = isChecked;
            }
        });

        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Toggling off and back on leaves the values equal, so nothing is saved.
                if (isChecked != isAutoLogin) {
                    isAutoLogin = isChecked;
                    SDKUtils.saveSP(mContext, "isAutoLogin", isAutoLogin);
                }

                if (!isShowFloat) {
                    // Only turning the switch off acts here; turning it on does not recreate the
                    // window.
                    Floating.getInstance().destroyFloat();
                }
            }
        });

    }
}
