/*
 * Stand-in for ByteDance AppLog (com.bytedance.applog): nothing leaves the device. Every event it
 * receives is kept, in order, in a list that tests read with getEvents(), and logged through the
 * config's ILogger (when set) and android.util.Log.
 */
package com.bytedance.applog;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class AppLog {

    private static final String TAG = "AppLog";

    private static final List<String> sEvents = new ArrayList<>();
    private static InitConfig sConfig;
    private static IOaidObserver sOaidObserver;

    /**
     * Starts AppLog with the config; then reports the OAID (this device has none, so "") to the
     * observer set before.
     */
    public static void init(Context context, InitConfig config) {
        sConfig = config;
        onEvent("init:appId=" + config.mAppId + ",channel=" + config.mChannel + ",uriConfig=" + config.mUriConfig
                + ",enablePlay=" + config.mEnablePlay + ",abEnable=" + config.mAbEnable + ",started=" + config.mAutoStart);
        if (sOaidObserver != null) {
            sOaidObserver.onOaidLoaded(new IOaidObserver.Oaid(""));
        }
    }

    public static void onPause(Context context) {
        onEvent("pause");
    }

    public static void onResume(Context context) {
        onEvent("resume");
    }

    /**
     * The observer is told the OAID at init, or at once when init has already run.
     */
    public static void setOaidObserver(IOaidObserver observer) {
        sOaidObserver = observer;
        if (sConfig != null) {
            observer.onOaidLoaded(new IOaidObserver.Oaid(""));
        }
    }

    /**
     * Every event received so far, oldest first, e.g. "init:appId=100001,channel=2001,...", "pause",
     * "resume", "register:method=..,success=..", "purchase:...".
     */
    public static List<String> getEvents() {
        synchronized (sEvents) {
            return new ArrayList<>(sEvents);
        }
    }

    public static void clearEvents() {
        synchronized (sEvents) {
            sEvents.clear();
        }
    }

    static void onEvent(String event) {
        synchronized (sEvents) {
            sEvents.add(event);
        }
        Log.d(TAG, event);
        if (sConfig != null && sConfig.mLogger != null) {
            sConfig.mLogger.log(event, null);
        }
    }
}
