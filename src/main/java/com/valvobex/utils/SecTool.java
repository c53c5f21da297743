/*
 * Loads the native SspCore library when the class initializes and exposes enCode, which sends
 * non-empty strings to native toEncode and returns "" for empty or null input.
 */
package com.valvobex.utils;

import android.content.Context;
import android.text.TextUtils;

public class SecTool {
    private static volatile boolean mIsLibLoaded = false;

    static {
        synchronized (SecTool.class) {
            if (!mIsLibLoaded) {
                System.loadLibrary("SspCore");
                mIsLibLoaded = true;
            }
        }
    }

    public String enCode(final Context ctx, String str) {
        try {
            return !TextUtils.isEmpty(str) ? toEncode(ctx, str) : "";
        } catch (Throwable e) {
            // Any Throwable from the native call, including a link error, becomes an
            // IllegalStateException.
            throw new IllegalStateException("so文件错误");
        }
    }

    private native String toEncode(Context ctx, String data);
}
