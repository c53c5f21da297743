/*
 * Measures how many seconds the application spends in the foreground, using the activity lifecycle
 * callbacks it registers on the Application when constructed. A resume marks the start of a
 * foreground session. A pause schedules a check 500 ms later that ends the session and adds its
 * length to the running total, unless another resume cancels the check first. getTime reports the
 * total plus the current session, resetTime starts counting again from zero, and destroy
 * unregisters the shared instance and clears it.
 */
package com.valvobex.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

@Deprecated
public class ForegroundCallbacks implements Application.ActivityLifecycleCallbacks {

	private static ForegroundCallbacks instance;

	public static synchronized ForegroundCallbacks getInstance(Context context) {
		if (instance == null) {
			instance = new ForegroundCallbacks(context);
		}
		return instance;
	}

	private static final String TAG = ForegroundCallbacks.class.getSimpleName();
	public static final long CHECK_DELAY = 500;

	/**
	 * foreground starts false so that the first resume opens a session.
	 */
	private boolean foreground = false, paused = true;

	/**
	 * The Handler binds to the looper of the thread that creates this object, and the delayed
	 * check runs on that thread.
	 */
	private Handler handler = new Handler();
	private Runnable check;

	private static Context mContext;

	/**
	 * Both values are in seconds: time is the finished-session total, and curTime is when the
	 * current session started.
	 */
	private long time = 0, curTime = 0;

	public ForegroundCallbacks(Context ctx) {
		mContext = ctx.getApplicationContext();
		((Application) mContext).registerActivityLifecycleCallbacks(this);
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

	}

	@Override
	public void onActivityStarted(Activity activity) {

	}

	@Override
	public void onActivityResumed(Activity activity) {
		SDKLogger.d(TAG, activity.getLocalClassName() + " onResumed");
		boolean wasBackground = !foreground;
		paused = false;
		foreground = true;
		// Cancelling here keeps a switch between activities from ending the session. For example,
		// if A pauses and B resumes 200 ms later, the check never runs.
		if (check != null)
			handler.removeCallbacks(check);
		if (wasBackground) {
			SDKLogger.d(TAG, "Game went foreground");
			curTime = System.currentTimeMillis() / 1000;
		} else {
			SDKLogger.d(TAG, "Game still foreground");
		}
	}

	@Override
	public void onActivityPaused(Activity activity) {
		SDKLogger.d(TAG, activity.getLocalClassName() + " onPaused");
		paused = true;
		if (check != null) {
			handler.removeCallbacks(check);
		}
		handler.postDelayed(check = new Runnable() {

			@Override
			public void run() {
				if (foreground && paused) {
					SDKLogger.d(TAG, "Game went background");
					foreground = false;
					// For example, with curTime 100, now 160 and time 30, the total becomes 90.
					time = time + (System.currentTimeMillis() / 1000 - curTime);
				} else {
					SDKLogger.d(TAG, "Game still foreground");
				}
			}
		}, CHECK_DELAY);
	}

	@Override
	public void onActivityStopped(Activity activity) {

	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

	}

	@Override
	public void onActivityDestroyed(Activity activity) {

	}

	public void resetTime() {
		time = 0;
		// When called in the background, curTime is overwritten again on the next resume, so only
		// the zeroed total matters.
		curTime = System.currentTimeMillis() / 1000;
	}

	public long getTime() {
		// The running session counts only while in the foreground and is not added to the total.
		return foreground ? time + (System.currentTimeMillis() / 1000 - curTime) : time;
	}

	public void destroy() {
		((Application) mContext).unregisterActivityLifecycleCallbacks(instance);
		instance = null;
	}
}
