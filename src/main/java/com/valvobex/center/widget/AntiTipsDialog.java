/*
 * Shows an anti-addiction reminder with a message, a link that opens WebActivity, and up to two
 * buttons. A button is hidden when its label is empty. Each button click dismisses the dialog
 * first and then calls the listener given for that button, if any.
 */
package com.valvobex.center.widget;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.valvobex.utils.ResourceHelper;

/**
 * 防沉迷提醒弹窗
 */
public class AntiTipsDialog extends BaseDialog {
    private String content;
    private String btnLeft;
    private String btnRight;
    private View.OnClickListener lisLeft;
    private View.OnClickListener lisRight;

    private Button btn_left;
    private Button btn_right;
    private TextView tv_msg;

    public AntiTipsDialog(final Context context, String content, String btnRight
            , View.OnClickListener lisRight) {
        // Passes null for the left label and listener, so only the right button is shown.
        this(context, content, null, null, btnRight, lisRight);
    }

    public AntiTipsDialog(final Context context, String content, String btnLeft, View.OnClickListener lisLeft, String btnRight
            , View.OnClickListener lisRight) {
        super(context);
        setContentView(ResourceHelper.getIdByName(context, "layout", "ssc_dialog_anti_tips"));
        // initView reads these fields, so they must be stored before it runs.
        this.content = content;
        this.btnLeft = btnLeft;
        this.lisLeft = lisLeft;
        this.btnRight = btnRight;
        this.lisRight = lisRight;
        initView(context);
    }

    private void initView(final Context context){
        tv_msg = findViewById(ResourceHelper.
                getIdByName(mContext, "id", "tv_msg"));

        btn_left = findViewById(ResourceHelper.
                getIdByName(mContext, "id", "btn_left"));
        btn_right = findViewById(ResourceHelper.
                getIdByName(mContext, "id", "btn_right"));
        // An empty content leaves the text from the layout in place.
        if (!TextUtils.isEmpty(content)) {
            tv_msg.setText(content);
        }
        findViewById(ResourceHelper
                .getIdByName(mContext, "id", "tv_read_anti")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the agreement page in WebActivity, passing a fixed address as its "url"
                // extra.
                Intent i = new Intent(context,WebActivity.class);
                i.putExtra("url","https://agreement.example/otherAgreement");
                context.startActivity(i);
            }
        });

        // A null or empty label hides the button, and then no listener is attached to it.
        if (TextUtils.isEmpty(btnLeft)) {
            btn_left.setVisibility(View.GONE);
        } else {
            btn_left.setText(btnLeft);
            btn_left.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Dismissal comes before the callback, so a listener that opens another dialog
                    // does so after this one has closed.
                    dismiss();
                    if (lisLeft != null) {
                        lisLeft.onClick(view);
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
