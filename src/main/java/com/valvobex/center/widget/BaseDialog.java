/*
 * Base for the SDK's dialogs: it removes the title, sets full-screen window flags with a
 * transparent background, and sizes content views from the screen. Each instance adds itself to
 * LoginController's dialog collection when built and removes itself in dismiss; dismissNotRemove
 * closes it without removing it. setView fills the shared title bar and must follow
 * setContentView.
 */
package com.valvobex.center.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvobex.center.controller.LoginController;
import com.valvobex.utils.ResourceHelper;
import com.valvobex.utils.SDKUtils;

/**
 * 弹窗基础类
 */

public class BaseDialog extends Dialog {
    /**
     * Cleared on dismiss; nothing in this class sets it.
     */
    protected BaseDialog cacheDialog;
    protected Context mContext;
    /**
     * Only the one-argument constructor sets this; with the other constructor it stays null and
     * hideSoftInput does nothing.
     */
    private InputMethodManager inputManager;

    public BaseDialog(Context context) {
        super(context);
        inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        init(context);
    }

    public BaseDialog(Context context, boolean cancelable) {
        super(context);
        init(context);
        // This constructor shows the loading layout and lets the caller choose whether it can be
        // cancelled.
        setContentView(ResourceHelper.getIdByName(context, "layout", "ssc_dialog_loading"));
        setCancelable(cancelable);
    }

    public void setView(String name, boolean showBack, boolean showClose){
        // The layout already set must contain title_name, title_left and title_right, or
        // findViewById returns null here.
        TextView title_name=findViewById(ResourceHelper.getIdByName(mContext,"id","title_name"));
        title_name.setText(name);

        ImageView title_left=findViewById(ResourceHelper.getIdByName(mContext, "id", "title_left"));
        // The back icon only gets its visibility here; any click handling is left to the caller.
        if(showBack){
            title_left.setVisibility(View.VISIBLE);
        }else{
            title_left.setVisibility(View.GONE);
        }
        ImageView title_right=findViewById(ResourceHelper.getIdByName(mContext, "id", "title_right"));
        if(showClose){
            title_right.setVisibility(View.VISIBLE);
            title_right.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }else{
            title_right.setVisibility(View.GONE);
        }
    }

    private void init(Context context) {
        this.mContext = context;
        // Registration happens in the constructor, so every built dialog is tracked even if it is
        // never shown.
        LoginController.getInstance().getDialogs().add(BaseDialog.this);
        // A window feature must be requested before content is added, which is why this runs in
        // the constructor ahead of any subclass setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);//去除标题
		// With setFlags(flags, mask), FLAG_FULLSCREEN is turned on, and FLAG_ALT_FOCUSABLE_IM,
		// which appears only in the mask, is turned off.
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
				,WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
				WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		setCanceledOnTouchOutside(false);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        if (cacheDialog != null) {
            cacheDialog = null;
        }
        // Pairs with the add in init; dismissNotRemove skips this step.
        LoginController.getInstance().getDialogs().remove(BaseDialog.this);
    }

    public void dismissNotRemove(){
        super.dismiss();
    }


    @Override
    public void setContentView(View view) {
        // Only this View overload applies the computed size to the content; onLayoutCallBack also
        // sets the window size.
        int[] point = onLayoutCallBack();
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(point[0], point[1]);
        super.setContentView(view, params);
    }

    /**
     * 设置弹窗大小
     *
     * @return int[] {宽，高};
     */
    public int[] onLayoutCallBack() {
        Window dialogWindow = getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        dialogWindow.setGravity(Gravity.CENTER);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                40f, mContext.getResources().getDisplayMetrics());
        Point point = SDKUtils.getScreenSize(mContext);
        int minLength = Math.min(point.x, point.y);
        int maxLength = Math.max(point.x, point.y);
        // Example: on a 1080 by 1920 screen where 40dp is 120 px, width is 1080 - 120 = 960 and
        // height is 1920 / 2 = 960, whatever the orientation.
        lp.width = minLength-padding;
        lp.height = maxLength/2;
        dialogWindow.setAttributes(lp);
        return new int[]{lp.width, lp.height};
    }

    protected void hideSoftInput() {
        // Skipped when no input method manager was obtained or no input method is active.
        if (inputManager != null && inputManager.isActive()) {
            inputManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
