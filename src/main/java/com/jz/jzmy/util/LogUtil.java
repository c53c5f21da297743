/*
 * Wraps android.util.Log at debug, error and info levels and writes only while
 * GameConfig.JYMY_LOG_DEBUG is true; the overloads without a tag argument all use one shared tag.
 */
package com.jz.jzmy.util;

import android.util.Log;

public class LogUtil {

    /**
     * Tag used by every overload that takes no explicit tag.
     */
    private static final String LOG_TAG = "jzmySDK_log";

    // --------------------------d----------------------------------
    public static void d(String msg) {
        // The flag is read on each call, so changing it at runtime takes effect at once; while it
        // is false, messages are dropped.
        if (GameConfig.JYMY_LOG_DEBUG)
            Log.d(LOG_TAG, msg);
    }

    public static void d(String tag, String msg) {
        if (GameConfig.JYMY_LOG_DEBUG)
            Log.d(tag, msg);
    }


    // --------------------------e----------------------------------
    public static void e(String msg) {
        if (GameConfig.JYMY_LOG_DEBUG)
            Log.e(LOG_TAG, msg);
    }

    public static void e(String msg, Throwable tr) {
        if (GameConfig.JYMY_LOG_DEBUG)
            Log.e(LOG_TAG, msg, tr);
    }

    public static void e(String tag, String msg) {
        if (GameConfig.JYMY_LOG_DEBUG)
            Log.e(tag, msg);
    }


    // --------------------------i----------------------------------
    public static void i(String msg) {
        if (GameConfig.JYMY_LOG_DEBUG)
            Log.i(LOG_TAG, msg);
    }

    public static void i(String tag, String msg) {
        if (GameConfig.JYMY_LOG_DEBUG)
            Log.i(tag, msg);
    }

}
