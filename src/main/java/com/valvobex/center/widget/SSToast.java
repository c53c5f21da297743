/*
 * Shows toasts with custom inflated layouts. showToast puts any text in a plain layout, choosing
 * short or long duration and optionally centring it. showAutoLoginToast shows a long login-success
 * banner near the top, naming the phone number when one is given or else the user name, with a
 * matching icon.
 */
package com.valvobex.center.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.valvobex.utils.ResourceHelper;

public class SSToast {

    public static void showToast(final Context context, final String content, final boolean longTime, final boolean onCenter) {
        // makeText supplies the duration choice; its default view is replaced by the custom layout
        // below.
        final Toast toast = Toast.makeText(context, content, longTime ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);

        // Inflated with no parent and not attached, so the toast owns the view outright.
        ViewGroup view = (ViewGroup) LayoutInflater.from(context).inflate(ResourceHelper.getIdByName(context, "layout", "ssc_layout_toast"), null, false);

        TextView contentText = view.findViewById(ResourceHelper.getIdByName(context, "id", "ssc_toast_content1"));
        contentText.setText(content);
        toast.setView(view);
        if (onCenter) {
            // Without onCenter the system's default toast position is used.
            toast.setGravity(Gravity.CENTER, 0, 0);
        }
        toast.show();
    }

    public static void showAutoLoginToast(Context context, String userName, String phone) {
        Toast toast = new Toast(context);
        ViewGroup toastView = (ViewGroup) LayoutInflater.from(context).inflate(ResourceHelper.getIdByName(context, "layout", "ssc_logined_tip"), null, false);
        TextView textView = toastView.findViewById(ResourceHelper.getIdByName(context, "id", "toast_content2"));
        // Single line, marquee ellipsis, selected and focusable together let overlong text scroll
        // sideways; setSelected(true) is what starts the marquee.
        textView.setSingleLine(true);
        textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        textView.setSelected(true);
        textView.setFocusable(true);
        textView.setFocusableInTouchMode(true);

        ImageView ssc_iv_user_icon = toastView.findViewById(ResourceHelper.getIdByName(context, "id", "iv_user_icon"));

        // A non-empty phone takes priority; only an empty or null phone falls back to the user
        // name and user icon.
        if (!TextUtils.isEmpty(phone)) {
            ssc_iv_user_icon.setBackground(context.getResources().getDrawable(ResourceHelper.getIdByName(context, "drawable", "ssc_ic_phone")));
            textView.setText(phone + ResourceHelper.getStringById(context, "ssc_login_success"));
        } else {
            ssc_iv_user_icon.setBackground(context.getResources().getDrawable(ResourceHelper.getIdByName(context, "drawable", "ssc_ic_user")));
            textView.setText(userName + ResourceHelper.getStringById(context, "ssc_login_success"));
        }
        toast.setView(toastView);
        // In landscape the toast view asks for a fullscreen layout.
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            toast.getView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        toast.setDuration(Toast.LENGTH_LONG);
        // Anchored at the top with a 20-pixel downward offset.
        toast.setGravity(Gravity.TOP, 0, 20);
        toast.show();
    }
}
