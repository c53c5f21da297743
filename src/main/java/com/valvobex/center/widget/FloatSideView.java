/*
 * Puts a draggable 54dp floating ball into the activity's window through WindowManager and opens a
 * side web panel (SideFragment) when the ball is tapped; the ball is drawn by a WebView showing a
 * local HTML asset. Touch events pass through floatEventDown, floatEventMove and floatEventUp,
 * which share the drag coordinates and wmParams. A release within the touch slop counts as a tap,
 * and a longer movement snaps the ball to the nearest screen edge. A three-second CountDownTimer,
 * restarted after drags and reveals, slides the ball half off that edge and reports the edge to
 * the page through a javascript callBack. removeAllWindow tears everything down on the UI thread.
 */
package com.valvobex.center.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.valvobex.center.SSCenter;
import com.valvobex.center.bean.RoleBean;
import com.valvobex.utils.ResourceHelper;
import com.valvobex.utils.SDKLogger;
import com.valvobex.utils.SDKUtils;

import java.util.List;

public class FloatSideView {
	private final static String TAG = FloatSideView.class.getSimpleName();

	/**
	 * Static, so every new instance overwrites it with its own activity's WindowManager.
	 */
	private static WindowManager wManager;										 //悬浮窗布局管理器
	private WindowManager.LayoutParams wmParams;								 //悬浮布局参数

	private Activity mActivity;

	private CountDownTimer mOutTimer;											 //计时器 用来判断是否应该隐藏悬浮球
	private WebView floatWV;													 //悬浮球
	private View mParentView;													 //悬浮顶层布局
	private View redPoint;														 //红点

	private float dragStartX, dragStartY;										 //拖动开始点坐标
	private float movedX, movedY;												 //xy轴移动的距离
	/**
	 * Last raw touch position, updated on every move so that movedX and movedY are deltas between
	 * consecutive events.
	 */
	private float xInScreen, yInScreen;											 //记录移动时候的x,y坐标
	private int screenWidth, screenHeight;										 //屏幕宽高
	private String sideUrl;

	/**
	 * Read by showFloat and hideFloat, which each act only when the state is the opposite one, so
	 * a repeated call does nothing.
	 */
	private boolean isHided = false;											 //是否隐藏悬浮球
	/**
	 * Set when the timer tucks the ball away; a tap on a tucked ball then reveals it instead of
	 * opening the panel.
	 */
	private boolean isHidedSide = false;										 //是否隐藏悬浮球到屏幕两侧

	//记录悬浮球的位置
	private int mHintLocation = 1;
	private Rect cutout;
	/**
	 * These codes are passed to the page's callBack after a tuck, while 0 is passed on touch down.
	 */
	private static final int LEFT = 1;
	private static final int RIGHT = 2;
	private static final int TOP = 3;
	private static final int BOTTOM = 4;

	private SideFragment sideFragment;											 //加载右侧网页积分筐

	private String tempUrl;

	/**
	 * The order is required: initFloat needs wManager and wmParams from initFloatWindowManage, and
	 * initPop needs nothing else but must run before a tap calls showPop.
	 */
	public FloatSideView(Activity activity, String accountUrl, String customerUrl, String sideUrl) {
		this.sideUrl = sideUrl;
		mActivity = activity;
		initFloatWindowManage();
		initFloat();
		initTimer();
		initPop(accountUrl,customerUrl);
	}

	/**
	 * 设置悬浮的管理器
	 * 设置悬浮球的初始布局
	 */
	private void initFloatWindowManage() {
		wManager = mActivity.getWindowManager();
		//获取屏幕的宽高
		screenWidth = mActivity.getResources().getDisplayMetrics().widthPixels;
		screenHeight = mActivity.getResources().getDisplayMetrics().heightPixels;
		wmParams = new WindowManager.LayoutParams();
		wmParams.format = PixelFormat.RGBA_8888;
		// FLAG_NOT_FOCUSABLE keeps key input going to the activity's own window rather than to the
		// ball.
		wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;

		// With START|TOP gravity, x and y are offsets from the top-left corner, so x = 0 is the
		// left edge.
		wmParams.gravity = Gravity.START | Gravity.TOP;

		//设置悬浮窗口的激活后按触摸事件在上下左右移动时的位置（默认是代表的左上角）
		wmParams.x = 0;
		// The ball starts at the left edge, halfway down the screen.
		wmParams.y = screenHeight / 2;

		//悬浮窗口的长宽
		wmParams.width = SDKUtils.dip2px(mActivity, 54);
		wmParams.height = SDKUtils.dip2px(mActivity, 54);
	}

	/**
	 * 加载悬浮窗的内容 并且监听事件
	 */
	@SuppressLint("ClickableViewAccessibility")
	private void initFloat() {
		//取得悬浮窗的视图
		mParentView = LayoutInflater.from(mActivity)
				.inflate(ResourceHelper.getIdByName(mActivity, "layout", "ssc_side_float_view"), null);
		floatWV = mParentView.findViewById(ResourceHelper.getIdByName(mActivity, "id", "game_float_wv"));
		floatWV.setVerticalScrollBarEnabled(false);           // 不显示垂直滚动条
		floatWV.setHorizontalScrollBarEnabled(false);         // 不显示水平滚动条
		floatWV.setBackgroundColor(Color.TRANSPARENT);        //设置透明背景
		WebSettings webSettings = floatWV.getSettings();
		floatWV.setLayerType(View.LAYER_TYPE_SOFTWARE, null); // 使用软件渲染

		webSettings.setDisplayZoomControls(false);
		webSettings.setJavaScriptEnabled(true);               // 支持js
		webSettings.setUseWideViewPort(true);                 //将图片调整到适合webVie的大小
		webSettings.setLoadWithOverviewMode(true);            // 缩放至屏幕的大小
		webSettings.setAllowFileAccess(true);                 // 支持文件读取
		webSettings.setSupportZoom(false);                    //禁用网页缩放
		webSettings.setBuiltInZoomControls(false);            //禁用内置缩放
		floatWV.setWebViewClient(new WebViewClient());
		String pagePath = "file:///android_asset/ssc_side_float.html";
		floatWV.loadUrl(pagePath);
		//添加悬浮窗的视图
		wManager.addView(mParentView, wmParams);

		// Returning true consumes every touch, so the HTML page never receives gestures and only
		// this native drag and tap handling applies.
		floatWV.setOnTouchListener(new View.OnTouchListener() {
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
					default:
						break;
				}
				return true;
			}
		});
	}

	/**
	 * 按钮按下时事件
	 */
	private void floatEventDown(MotionEvent event) {
		//取消计时器
		mOutTimer.cancel();
		// 0 tells the page the ball is active; the edge codes 1 to 4 are sent only after a tuck.
		floatWV.loadUrl("javascript:callBack(0)");
		// Clearing the animation drops the fillAfter shift from a tuck, so the ball is drawn fully
		// at its real window position again.
		floatWV.clearAnimation();
		if (redPoint != null) {
			redPoint.setVisibility(View.GONE);
		}
		xInScreen = dragStartX = event.getRawX();
		yInScreen = dragStartY = event.getRawY();
	}

	/**
	 * 按钮移动时事件
	 */
	private void floatEventMove(MotionEvent event) {
		//getRawX是触摸位置相对于屏幕的坐标
		movedX = event.getRawX() - xInScreen;
		movedY = event.getRawY() - yInScreen;
		xInScreen = event.getRawX();
		yInScreen = event.getRawY();
		int scaledWindowTouchSlop = ViewConfiguration.get(mActivity).getScaledWindowTouchSlop();
		// The window moves only once the total distance from the down point reaches the slop. With
		// a slop of 8, moves of 5 and then 4 leave the ball still at first and then shift it by 4.
		if (Math.abs(xInScreen - dragStartX) >= scaledWindowTouchSlop
				|| Math.abs(yInScreen - dragStartY) >= scaledWindowTouchSlop) {
			// A compound assignment of a float to the int field truncates the fraction.
			wmParams.x += movedX;  //相对于上次的偏移量
			wmParams.y += movedY;  //相对于上次的偏移量
			//刷新
			wManager.updateViewLayout(mParentView, wmParams);
		}
	}

	/**
	 * 按钮弹起时事件
	 */
	private void floatEventUp(MotionEvent event) {
		//getRawX是触摸位置相对于屏幕的坐标
		movedX = event.getRawX() - dragStartX;
		movedY = event.getRawY() - dragStartY;

		int scaledWindowTouchSlop = ViewConfiguration.get(mActivity).getScaledWindowTouchSlop();
		if (Math.abs(movedX) < scaledWindowTouchSlop && Math.abs(movedY) < scaledWindowTouchSlop) {
			//点击
			if (isHidedSide) {
				// The down event has already cleared the tuck animation, so the ball is shown in
				// full here and the timer is restarted to tuck it again later.
				wManager.updateViewLayout(mParentView, wmParams);
				mOutTimer.start();
				isHidedSide = false;
			} else {
				// The ball hides while the panel is open; the panel's dismiss listener set in
				// initPop calls showFloat to bring it back.
				hideFloat();
				showPop();
			}
		} else {
			//重新开始计时，到时后隐藏到屏幕边缘
			mOutTimer.start();
			// floatEventDown cleared the tuck animation, so the ball is out again.
			isHidedSide = false;
			//拖动
			//获取距离屏幕上下左右的距离
			int leftDis = (int) event.getRawX();
			int topDis = (int) event.getRawY();
			int rightDis = screenWidth - leftDis;
			int bottomDis = screenHeight - topDis;
			//按照上下左右贴边
			int nearestCorner = Math.min(Math.min(leftDis, rightDis), Math.min(topDis, bottomDis));
			if (nearestCorner == leftDis) {
				wmParams.x = 0;
				mHintLocation = LEFT;
			} else if (nearestCorner == rightDis) {
				wmParams.x = screenWidth + 1;
				mHintLocation = RIGHT;
			} else if (nearestCorner == topDis) {
				wmParams.y = 0;
				mHintLocation = TOP;
			} else {
				wmParams.y = screenHeight + 1;
				mHintLocation = BOTTOM;
			}
			//刷新
			wManager.updateViewLayout(mParentView, wmParams);
		}

	}

	/**
	 * 设置计时器
	 * 在三秒后靠齐屏幕有一半藏起来
	 */
	private void initTimer() {
		// The interval equals the total time, so this works as a single three-second delay and
		// onTick has nothing to do.
		mOutTimer = new CountDownTimer(3000, 3000) {
			@Override
			public void onTick(long millisUntilFinished) {

			}

			@Override
			public void onFinish() {
				// floatWV is null after removeAllWindow, so a timer that fires late does nothing.
				if (mActivity.isFinishing() || floatWV == null)
					return;
				isHidedSide = true;
				TranslateAnimation ta;
				// The width serves both axes because the window is square.
				int width = floatWV.getWidth();
				if (mHintLocation == LEFT) {
					// The shift is half the width: a 162px ball moves 81px past the edge.
					ta = new TranslateAnimation(0.0f, -width / 2, 0, 0);
				} else if (mHintLocation == RIGHT) {
					ta = new TranslateAnimation(0.0f, width / 2, 0, 0);
				} else if (mHintLocation == TOP) {
					ta = new TranslateAnimation(0.0f, 0, 0, -width / 2);
				} else {
					ta = new TranslateAnimation(0.0f, 0, 0, width / 2);
				}
				ta.setInterpolator(new LinearInterpolator());
				ta.setDuration(500);
				// fillAfter only keeps the drawing shifted, while the window itself stays in
				// place; floatEventDown clears the shift.
				ta.setFillAfter(true);

				ta.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						// Tells the page which edge the ball is tucked against.
						floatWV.loadUrl("javascript:callBack(" + mHintLocation + ")");
						showRedPoint();
					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}
				});
				floatWV.startAnimation(ta);
			}
		};
		mOutTimer.start();
	}

	/**
	 * 获取刘海区域大小
	 */
	private int getCutoutArea(){
		// Returns the height of the first cutout rectangle, only on API 28 and later in portrait;
		// in every other case it returns 0.
		int cutoutHeight = 0;
		Rect cutout = new Rect(0, 0, 0, 0);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			DisplayCutout displayCutout = mActivity.getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
			if (displayCutout != null) {
				List<Rect> rects = displayCutout.getBoundingRects();
				cutout = rects.get(0);
				SDKLogger.d(TAG, "cutoutArea=" + cutout.flattenToString());
			}
			//获取横竖屏模式
			int mode = mActivity.getResources().getConfiguration().orientation;
			if (mode == Configuration.ORIENTATION_PORTRAIT) {
				//竖屏
				cutoutHeight = cutout.height();

			}
			return cutoutHeight;
		}
		return cutoutHeight;
	}


	/**
	 * 横竖屏切换的事件
	 */
	public void onConfigurationChanged() {
		// Balls on the right or bottom edge are pinned again to the new far edge, while left and
		// top positions are already 0 and need no change.
		screenWidth = mActivity.getResources().getDisplayMetrics().widthPixels;
		screenHeight = mActivity.getResources().getDisplayMetrics().heightPixels;
		if (mHintLocation == RIGHT) {
			wmParams.x = screenWidth + 1;
		}
		if (mHintLocation == BOTTOM) {
			wmParams.y = screenHeight + 1;
		}
		wManager.updateViewLayout(mParentView, wmParams);
	}

	/**
	 * 显示悬浮窗
	 */
	public void showFloat() {
		if (mParentView != null && isHided) {
			// Restarts the tuck countdown that hideFloat cancelled.
			mOutTimer.start();
			mParentView.setVisibility(View.VISIBLE);
			wManager.updateViewLayout(mParentView, wmParams);
			isHided = !isHided;
		}
	}

	/**
	 * 隐藏悬浮窗
	 */
	public void hideFloat() {
		if (mParentView != null && !isHided) {
			// Cancelled so the ball cannot tuck while it is hidden. INVISIBLE keeps the window
			// attached so that showFloat can reveal it.
			mOutTimer.cancel();
			mParentView.setVisibility(View.INVISIBLE);
			wManager.updateViewLayout(mParentView, wmParams);
			isHided = !isHided;
		}
	}

	/**
	 * 创建红点
	 */
	public void createRedPoint() {
		if (mParentView != null) {
			// The view is looked up again on each call, because showPop and showPopByWin clear the
			// redPoint reference.
			redPoint = mParentView.findViewById(ResourceHelper.getIdByName(mActivity, "id", "float_red_point"));
			showRedPoint();
		}
	}

	/**
	 * 显示红点
	 */
	private void showRedPoint() {
		if (redPoint != null) {
			// A 12dp dot is placed with margins that depend on the current edge.
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(SDKUtils.dip2px(mActivity, 12), SDKUtils.dip2px(mActivity, 12));
			switch (mHintLocation) {
				case LEFT:
					lp.topMargin = SDKUtils.dip2px(mActivity, 10);
					lp.leftMargin = SDKUtils.dip2px(mActivity, 20);

					break;
				case RIGHT:
					lp.addRule(RelativeLayout.ALIGN_PARENT_END);
					lp.topMargin = SDKUtils.dip2px(mActivity, 10);
					lp.rightMargin = SDKUtils.dip2px(mActivity, 20);
					break;
				case TOP:
					lp.topMargin = SDKUtils.dip2px(mActivity, 20);
					lp.leftMargin = SDKUtils.dip2px(mActivity, 10);
					break;
				case BOTTOM:
					lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					lp.bottomMargin = SDKUtils.dip2px(mActivity, 20);
					lp.leftMargin = SDKUtils.dip2px(mActivity, 10);
					break;
			}
			redPoint.setLayoutParams(lp);
			redPoint.setBackgroundResource(ResourceHelper.getIdByName(mActivity, "drawable", "ssc_red_point"));
			redPoint.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 暴露给游戏调用，悬浮窗界面的关闭
	 */
	public void removeAllWindow() {
		// Also runs while the activity is finishing or in its onDestroy, where the window is still
		// there to remove.
		if (mActivity != null) {
			// The teardown is posted to the UI thread, so this method can be called from any
			// thread.
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Once the activity's fragments are destroyed, so is the panel.
					if (sideFragment != null && sideFragment.isShow() && sideFragment.isAdded()) {
						sideFragment.dismissAllowingStateLoss();
					}
					mOutTimer.cancel();
					if (null != floatWV) {
						// The view is blanked and stopped before it is detached and destroyed.
						floatWV.loadUrl("about:blank");
						floatWV.stopLoading();
						floatWV.setWebChromeClient(null);
						floatWV.setWebViewClient(null);
						floatWV.removeAllViews();
						if (floatWV.getParent() != null) {
							((ViewGroup) floatWV.getParent()).removeView(floatWV);
						}
						floatWV.setTag(null);
						floatWV.clearHistory();
						floatWV.clearFormData();
						floatWV.clearCache(true);
						floatWV.destroy();
						// Nulling the view lets the timer's onFinish guard recognise the teardown.
						floatWV = null;
					}
					// Removes the window synchronously rather than on a later layout pass.
					wManager.removeViewImmediate(mParentView);
					mParentView = null;
				}
			});
		}
	}

	/**
	 * 初始化右侧网页
	 */
	private void initPop(String accountUrl, String customerUrl) {
		// Built once and reused for every later show, and its arguments hold the account and
		// customer URLs.
		sideFragment = new SideFragment();
		Bundle bundle = new Bundle();
		bundle.putString("accountUrl",accountUrl);
		bundle.putString("customerUrl",customerUrl);
		sideFragment.setArguments(bundle);
		sideFragment.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				//右侧窗口被关闭时被调用,需要让悬浮球重新出现
				showFloat();
			}
		});
	}

	/**
	 * 展示侧边栏网页
	 */
	private void showPop() {
		// When a role is known, its ids are joined with '&' onto sideUrl; otherwise sideUrl is
		// used unchanged.
		RoleBean roleBean = SSCenter.getInstance().getRoleBean();
		tempUrl = sideUrl;
		if (roleBean != null) {
			tempUrl = sideUrl + "&happy=1" + "&roleId=" + roleBean.getRoleId() + "&serverId=" + roleBean.getServerId();
		}
		SDKLogger.d(TAG, "webUrl: " + tempUrl);
		// The built URL is passed as the fragment tag.
		sideFragment.show(mActivity.getFragmentManager(), tempUrl);
		if (mParentView != null && redPoint != null)
			redPoint = null;
	}

	/**
	 * 通过点击消息通知打开指定页面
	 * @param url 追加到侧边栏地址后的内容
	 */
	public void showPopByWin(String url) {
		// The extra url is appended only when a role is known; without a role the panel opens the
		// plain sideUrl and url is dropped.
		RoleBean roleBean = SSCenter.getInstance().getRoleBean();
		tempUrl = sideUrl;
		if (roleBean != null) {
			tempUrl = sideUrl + "&happy=1" + "&roleId=" + roleBean.getRoleId() + "&serverId="
					+ roleBean.getServerId() + url;
		}
		SDKLogger.d(TAG, "webUrl: " + tempUrl);
		sideFragment.show(mActivity.getFragmentManager(), tempUrl);
		if (mParentView != null && redPoint != null) {
			redPoint.setVisibility(View.GONE);
			redPoint = null;
		}
	}

}
