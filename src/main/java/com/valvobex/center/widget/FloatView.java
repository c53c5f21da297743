/*
 * Puts a draggable floating icon into the activity's own window through its WindowManager and
 * attaches a popup menu that opens beside the icon. The constructor's order matters: window params
 * are built first, then the icon view is added with them, then the menu and popup are created
 * (popup creation needs floatIV), and then the countdown timer starts. Touch handlers update the
 * shared wmParams and push each change with updateViewLayout. A release within the touch slop
 * toggles the menu, and a longer drag snaps the icon to the nearer side and records it in
 * mHintLocation. A three-second CountDownTimer half-slides and fades the icon against that side
 * and detaches its touch listener.
 */
package com.valvobex.center.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.valvobex.center.SSCenter;
import com.valvobex.utils.ResourceHelper;
import com.valvobex.utils.SDKLogger;
import com.valvobex.utils.SDKUtils;

public class FloatView implements View.OnClickListener {
    
    private static final String TAG = FloatView.class.getSimpleName();
    
    /**
     * Sides the icon can snap to; mHintLocation picks which way the tucked icon slides and which
     * side of the icon the menu opens on.
     */
    private static final int LEFT = 1;
    private static final int RIGHT = 2;
    
    private int mHintLocation = LEFT;
    
    /**
     * True while hideFloat has made the view invisible; showFloat and hideFloat act only when this
     * flag differs, so repeated calls do nothing.
     */
    private boolean isHided = false;
    /**
     * Static, so all instances share it and each constructor overwrites it with its own activity's
     * manager.
     */
    private static WindowManager wManager;
    /**
     * Shared by dragging, snapping, menu widening and configuration changes; every edit takes
     * effect only after updateViewLayout.
     */
    private WindowManager.LayoutParams wmParams;
    
    private ImageView floatIV;
    /**
     * Assigned in initTimer, the constructor's last step; the touch handlers and the popup dismiss
     * listener call it without a null check.
     */
    private CountDownTimer mOutTimer;
    
    private Activity mActivity;
    private PopupWindow mPopupWindow;
    private View mParentView, popMainView;
    
    private String accountUrl, customerUrl;
    private String wxOfficeNo;
    
    private int screenWidth;
    /**
     * Raw screen coordinates: the Down pair holds the touch-down point, the InScreen pair the last
     * seen point, and moved the latest delta.
     */
    private float xInScreen, yInScreen, xDownInScreen, yDownInScreen, movedX, movedY;
    
    public FloatView(Activity activity, String accountUrl, String customerUrl) {
        this.mActivity = activity;
        this.accountUrl = accountUrl;
        this.customerUrl = customerUrl;
        
        // Stored value under "wxOfficeNo" with a built-in literal as fallback; if the stored value
        // is empty, initFloatMenu hides the float_menu_rl item.
        this.wxOfficeNo = SDKUtils.getSP(activity, "wxOfficeNo", "示例乐园");
        
        initFloatWindowManage();
        initFloat();
        initFloatMenu();
        initTimer();
    }
    
    private Rect cutout;
    
    private void initFloatWindowManage() {
        wManager = mActivity.getWindowManager();
        screenWidth = mActivity.getResources().getDisplayMetrics().widthPixels;
        int screenHeight = mActivity.getResources().getDisplayMetrics().heightPixels;
        
        wmParams = new WindowManager.LayoutParams();
        wmParams.format = PixelFormat.RGBA_8888; // 默认是不透明的
        wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        // START|TOP gravity makes x and y offsets from the top-left corner, so x = 0 is the left
        // edge; a 1920 px tall screen starts the icon at y = 960.
        wmParams.gravity = Gravity.START | Gravity.TOP;
        wmParams.x = 0;
        wmParams.y = screenHeight / 2;
        // A 54 dp square window; openMenu widens it to fit the menu, and the popup's dismiss
        // listener restores this width.
        wmParams.width = SDKUtils.dip2px(mActivity, 54);
        wmParams.height = SDKUtils.dip2px(mActivity, 54);
        
    }
    
    @SuppressLint("ClickableViewAccessibility")
    private void initFloat() {
        mParentView = LayoutInflater.from(mActivity)
                .inflate(ResourceHelper.getIdByName(mActivity, "layout", "ssc_float_view"), null);
        floatIV = mParentView.findViewById(ResourceHelper.getIdByName(mActivity, "id", "game_float_iv"));
        
        // The view must be added here before any updateViewLayout call elsewhere in the class.
        wManager.addView(mParentView, wmParams);
        
        // Consumes every event by returning true and routes down, move and up to the float
        // handlers; kept in a field so it can be reattached after the tuck timer removes it.
        touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        floatEventDown(event);
                        break;
                    case MotionEvent.ACTION_UP:
                        floatEventUp(event);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        floatEventMove(event);
                        break;
                }
                return true;
            }
        };
        
        floatIV.setOnTouchListener(touchListener);
        
        // Restores the backgrounds the timer cleared, reattaches touchListener and restarts the
        // countdown; the zero-distance translate with fillAfter replaces the filled tuck
        // animation, so the icon sits at its normal place again.
        floatIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TranslateAnimation ta = new TranslateAnimation(0, 0, 0, 0);
                ta.setDuration(1000);
                ta.setFillAfter(true);
                floatIV.startAnimation(ta);
                
                mParentView.setBackgroundResource(ResourceHelper.getIdByName(mActivity, "drawable", "ssc_bg_float"));
                mParentView.findViewById(ResourceHelper
                        .getIdByName(mActivity, "id", "ssc_float_layout"))
                        .setBackgroundResource(ResourceHelper.getIdByName(mActivity, "drawable", "ssc_bg_float_menu"));
                
                wManager.updateViewLayout(mParentView, wmParams);
                
                floatIV.setOnTouchListener(touchListener);
                mOutTimer.start();
            }
        });
        
    }
    
    private void floatEventDown(MotionEvent event) {
        // Cancelled so the icon cannot tuck mid-gesture; the release decides whether to start it
        // again.
        mOutTimer.cancel();
        xInScreen = xDownInScreen = event.getRawX();
        yInScreen = yDownInScreen = event.getRawY();
    }
    
    private void floatEventMove(MotionEvent event) {
        // Delta from the previous move event rather than from touch-down, so each move adds only
        // its increment to wmParams.
        movedX = event.getRawX() - xInScreen;
        movedY = event.getRawY() - yInScreen;
        xInScreen = event.getRawX();
        yInScreen = event.getRawY();
        
        int slop = ViewConfiguration.get(mActivity).getScaledWindowTouchSlop();
        // Small motion near the touch-down point counts as a tap and does not move the window;
        // with a 16 px slop a 10 px wobble leaves the icon in place, yet xInScreen was already
        // updated, so the next delta stays correct.
        if (Math.abs(xInScreen - xDownInScreen) < slop && Math.abs(yInScreen - yDownInScreen) < slop)
            return;
        
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
            // The dismiss listener starts the countdown; the release starts it after the drag.
            mOutTimer.cancel();
        }
        
        // Fractional deltas are truncated by the int cast.
        wmParams.x = (int) (wmParams.x + movedX);
        wmParams.y = (int) (wmParams.y + movedY);
        wManager.updateViewLayout(mParentView, wmParams);
        
    }
    
    private void floatEventUp(MotionEvent event) {
        // Total displacement since touch-down, not the last delta, decides between tap and drag.
        movedX = event.getRawX() - xDownInScreen;
        movedY = event.getRawY() - yDownInScreen;
        int slop = ViewConfiguration.get(mActivity).getScaledWindowTouchSlop();
        
        // Tap: toggles the menu, opening it or dismissing it.
        if (Math.abs(movedX) < slop && Math.abs(movedY) < slop) {
            if (mPopupWindow != null && mPopupWindow.isShowing()) {
                mPopupWindow.dismiss();
            }
            else {
                openMenu();
            }
        }
        else {
            // Drag: dismissing a shown menu starts the timer through its dismiss listener;
            // otherwise the timer is started directly.
            if (mPopupWindow != null && mPopupWindow.isShowing()) {
                mPopupWindow.dismiss();
            }
            else {
                mOutTimer.start();
            }
            // Snaps by comparing the release point with half the screen width; on a 1080 px screen
            // a release at x = 600 picks RIGHT and sets x to 1081.
            if ((int) event.getRawX() < screenWidth / 2) {
                wmParams.x = 0;
                mHintLocation = LEFT;
            }
            else {
                wmParams.x = screenWidth + 1;
                mHintLocation = RIGHT;
            }
            
            wManager.updateViewLayout(mParentView, wmParams);
        }
    }
    
    /**
     * Wires the menu items to this class's onClick, hides float_menu_rl when wxOfficeNo is empty
     * and creates the popup once.
     */
    private void initFloatMenu() {
        popMainView = LayoutInflater.from(mActivity)
                .inflate(ResourceHelper.getIdByName(mActivity, "layout", "ssc_float_menu"), null);
        popMainView.findViewById(ResourceHelper.getIdByName(mActivity, "id", "float_menu_ll1")).setOnClickListener(this);
        popMainView.findViewById(ResourceHelper.getIdByName(mActivity, "id", "float_menu_ll2")).setOnClickListener(this);
        
        popMainView.findViewById(ResourceHelper.getIdByName(mActivity, "id", "float_menu_rl")).setOnClickListener(this);
        
        popMainView.findViewById(ResourceHelper.getIdByName(mActivity, "id", "float_menu_ll4")).setOnClickListener(this);
        // A long press on float_menu_ll4 asks for confirmation before calling SSCenter logout; a
        // short click on it opens the settings dialog.
        popMainView.findViewById(ResourceHelper.getIdByName(mActivity, "id", "float_menu_ll4"))
                .setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (mPopupWindow != null && mPopupWindow.isShowing()) {
                            mPopupWindow.dismiss();
                        }
                        new NormalDialog(mActivity,
                                ResourceHelper.getStringById(mActivity, "ssc_logout_tips"),
                                ResourceHelper.getStringById(mActivity, "ssc_left_no"),
                                null,
                                ResourceHelper.getStringById(mActivity, "ssc_right_ok"), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                SSCenter.getInstance().logout();
                            }
                        }).show();
                        // Consumed, so the release does not also run onClick for this item.
                        return true;
                    }
                });
        
        if (TextUtils.isEmpty(wxOfficeNo)) {
            popMainView.findViewById(ResourceHelper.getIdByName(mActivity, "id", "float_menu_rl"))
                    .setVisibility(ViewGroup.GONE);
        }
        
        // Needs floatIV from initFloat; the null check on mPopupWindow keeps a second call from
        // replacing the popup.
        if (mPopupWindow == null && floatIV != null) {
            mPopupWindow = new PopupWindow(popMainView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Focusable and outside-touchable, so a touch outside the popup dismisses it and fires
            // the dismiss listener below.
            mPopupWindow.setFocusable(true);
            mPopupWindow.setOutsideTouchable(true);
            mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Clipping is off so the popup may extend past the screen bounds when the icon sits at
            // an edge.
            mPopupWindow.setClippingEnabled(false);
            mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // Shrinks the window back to the icon alone; the -270 rotation with fillAfter
                    // replaces the +270 one left by openMenu.
                    wmParams.width = SDKUtils.dip2px(mActivity, 54);
                    
                    wManager.updateViewLayout(mParentView, wmParams);
                    
                    RotateAnimation ra = new RotateAnimation(0, -270,
                            Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    ra.setInterpolator(new LinearInterpolator());
                    ra.setDuration(300);
                    ra.setFillAfter(true);
                    floatIV.startAnimation(ra);
                    
                    // Every dismissal, whether by a tap, a drag, a menu item or a rotation,
                    // restarts the tuck countdown; a drag cancels it again until the release.
                    mOutTimer.start();
                    
                }
            });
        }
    }
    
    /**
     * Rotates the icon, widens the window to hold the icon plus the menu, aligns the icon to the
     * snapped side, then shows the popup anchored to the icon.
     */
    private void openMenu() {
        
        RotateAnimation ra = new RotateAnimation(0, 270,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        ra.setInterpolator(new LinearInterpolator());
        ra.setDuration(300);
        ra.setFillAfter(true);
        floatIV.startAnimation(ra);
        
        // measure(0, 0) passes UNSPECIFIED specs, giving natural sizes before the popup is laid
        // out.
        floatIV.measure(0, 0);
        popMainView.measure(0, 0);
        // An icon of 150 px, a menu of 600 px and 10 dp of 30 px give a window width of 780 px.
        wmParams.width = floatIV.getMeasuredWidth() + popMainView.getMeasuredWidth() + SDKUtils.dip2px(mActivity, 10);
        wManager.updateViewLayout(mParentView, wmParams);
        
        int xOffset = 0;
        
        // On the left the popup is shifted right by the icon width; on the right it is shifted
        // left by its own width; the negative y offset lifts it from below the anchor up to the
        // icon's top.
        if (mHintLocation == LEFT) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) floatIV.getLayoutParams();
            layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_END);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
            xOffset = floatIV.getMeasuredWidth();
        }
        else {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) floatIV.getLayoutParams();
            layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_START);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
            xOffset = -popMainView.getMeasuredWidth();
        }
        
        mPopupWindow.showAsDropDown(floatIV, xOffset, -floatIV.getMeasuredHeight());
        
    }
    
    private View.OnTouchListener touchListener;
    
    private void initTimer() {
        // A single 3000 ms countdown whose tick interval equals its length, so only onFinish does
        // work.
        mOutTimer = new CountDownTimer(3000, 3000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }
            
            @Override
            public void onFinish() {
                // Skipped while the activity is finishing.
                if (!mActivity.isFinishing() && floatIV != null) {
                    mParentView.setBackground(null);
                    mParentView.findViewById(ResourceHelper.getIdByName(mActivity, "id", "ssc_float_layout")).setBackground(null);
                    // Slides by half the icon width toward its side: a 150 px icon moves 75 px
                    // while fading to half opacity.
                    int floatIVW = floatIV.getWidth();
                    
                    AnimationSet as = new AnimationSet(true);
                    TranslateAnimation ta;
                    if (mHintLocation == LEFT) {
                        ta = new TranslateAnimation(0, -floatIVW / 2, 0, 0);
                    }
                    else {
                        ta = new TranslateAnimation(0, floatIVW / 2, 0, 0);
                    }
                    as.addAnimation(ta);
                    
                    AlphaAnimation aa = new AlphaAnimation(1.0f, 0.5f);
                    as.addAnimation(aa);
                    
                    as.setInterpolator(new LinearInterpolator());
                    as.setDuration(500);
                    as.setFillAfter(true);
                    
                    floatIV.startAnimation(as);
                    // With the touch listener gone only the click listener remains, so the next
                    // tap runs the restore path set up in initFloat.
                    floatIV.setOnTouchListener(null);
                }
            }
        };
        mOutTimer.start();
    }
    
    @Override
    public void onClick(View v) {
        
        // Dismissing first also restarts the tuck timer through the dismiss listener; the item's
        // id then selects the action.
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
        }
        
        // Built for every click but started only for the ll1 and ll2 items.
        Intent intent = new Intent(mActivity, WebActivity.class);
        
        if (v.getId() == ResourceHelper.getIdByName(mActivity, "id", "float_menu_ll1")) {
            intent.putExtra("url", accountUrl);
            mActivity.startActivity(intent);
        }
        if (v.getId() == ResourceHelper.getIdByName(mActivity, "id", "float_menu_ll2")) {
            intent.putExtra("url", customerUrl);
            mActivity.startActivity(intent);
        }
        
        if (v.getId() == ResourceHelper.getIdByName(mActivity, "id", "float_menu_rl")) {
            String content;
            // Copies wxOfficeNo to the clipboard and puts it into the tip text in place of the
            // literal; if either step throws, the other tip string is shown instead.
            try {
                content = ResourceHelper.getStringById(mActivity, "ssc_start_wx_tips2")
                        .replace("示例乐园", wxOfficeNo);
                
                ClipboardManager cmb = (ClipboardManager) mActivity
                        .getSystemService(Context.CLIPBOARD_SERVICE);
                cmb.setPrimaryClip(ClipData.newPlainText(null, wxOfficeNo));
            } catch (Exception e) {
                content = ResourceHelper.getStringById(mActivity, "ssc_start_wx_tips1")
                        .replace("示例乐园", wxOfficeNo);
            }
            
            new NormalDialog(mActivity, content,
                    ResourceHelper.getStringById(mActivity, "ssc_cancel"),
                    null,
                    ResourceHelper.getStringById(mActivity, "ssc_open"),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SDKUtils.startWXClient(mActivity);
                        }
                    })
                    .show();
        }
        if (v.getId() == ResourceHelper.getIdByName(mActivity, "id", "float_menu_ll4")) {
            new SettingDialog(mActivity).show();
        }
        
    }
    
    /**
     * On API 28 and above, returns the height of the first cutout bounding rect in portrait
     * orientation; in landscape or without a cutout it returns 0.
     */
    private int getCutoutArea() {
        
        Rect cutout = new Rect(0, 0, 0, 0);
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            DisplayCutout displayCutout = mActivity.getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
            if (displayCutout != null) {
                cutout = displayCutout.getBoundingRects().get(0);
                
                SDKLogger.d(TAG, "cutoutArea=" + cutout.flattenToString());
            }
        }
        
        return mActivity.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT ? cutout.height() : 0;
    }
    
    /**
     * Dismisses the menu and rereads the screen width; a right-snapped icon is moved past the new
     * width, while a left-snapped one keeps x = 0.
     */
    public void onConfigurationChanged() {
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
        }
        
        screenWidth = mActivity.getResources().getDisplayMetrics().widthPixels;
        
        if (mHintLocation == RIGHT) {
            wmParams.x = screenWidth + 1;
        }
        
        wManager.updateViewLayout(mParentView, wmParams);
    }
    
    /**
     * 显示手机浮标ICON
     */
    public void showFloat() {
        // Showing restarts the countdown, so the icon tucks again three seconds later.
        if (isHided) {
            mOutTimer.start();
            mParentView.setVisibility(View.VISIBLE);
            wManager.updateViewLayout(mParentView, wmParams);
            isHided = !isHided;
        }
    }
    
    /**
     * 隐藏手机浮标ICON
     */
    public void hideFloat() {
        if (!isHided) {
            mOutTimer.cancel();
            mParentView.setVisibility(View.INVISIBLE);
            wManager.updateViewLayout(mParentView, wmParams);
            isHided = !isHided;
        }
    }
    
    /**
     * The timer is cancelled first so onFinish cannot touch the removed view; removeViewImmediate
     * detaches it synchronously.
     */
    public void removeAllWindow() {
        mOutTimer.cancel();
        wManager.removeViewImmediate(mParentView);
        
    }
}
