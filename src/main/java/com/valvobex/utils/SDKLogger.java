/*
 * Gates android.util.Log output behind the static DEBUG flag and writes every message under the
 * single tag SSPSDK, with the caller's tag folded into the text. createLogCollector separately
 * starts a background logcat process that writes selected tags to a dated file.
 */
package com.valvobex.utils;

import android.text.TextUtils;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SDKLogger {
    private static final String TAG = "SSPSDK";
    private static SimpleDateFormat logFileDate = new SimpleDateFormat("yyyy-MM-dd-", Locale.getDefault());

    /**
     * DEBUG is public and mutable, so it can be set directly as well as through setDebug; its
     * default of false discards every i, d and e call.
     */
    public static boolean DEBUG = false;

    public static void setDebug(boolean isDebug) {
        DEBUG = isDebug;
    }

    public static void i(String tag, String log) {
        // For example, i("Net", "ok") logs "Net==>>ok" under tag SSPSDK.
        if (DEBUG) {Log.i(TAG, tag + "==>>" + log);}
    }

    public static void d(String tag, String log) {
        if (DEBUG) {Log.d(TAG, tag + "==>>" + log);}
    }

    public static void e(String tag, String log) {
        if (DEBUG) {Log.e(TAG, tag + "==>>" + log);}
    }

    /**
     * Returns at once and starts nothing unless both strings are non-empty; the collector does not
     * check DEBUG.
     */
    public static void createLogCollector(final String pkg, final String path) {
        if (TextUtils.isEmpty(pkg) || TextUtils.isEmpty(path)) return;
        new Thread() {
            @Override
            public void run() {
                try {
                    // Clears the current log buffer first, so the file holds only entries written
                    // after this point.
                    Runtime.getRuntime().exec("logcat -c");
                    // The file name is the yyyy-MM-dd- prefix, then pkg, then .txt; for example,
                    // dir "logs" and pkg "app" give logs/<date>-app.txt.
                    String filePath = path + "/" + logFileDate.format(new Date()) + pkg + ".txt";
                    List<String> commandList = new ArrayList<>();
                    commandList.add("logcat");
                    commandList.add("-f");
                    commandList.add(filePath);
                    commandList.add("-v");
                    commandList.add("time");
                    commandList.add(pkg + ":V");
                    commandList.add(TAG + ":V");
                    // Only the pkg and SDK tags are kept, at verbose level, and all other tags are
                    // silenced.
                    commandList.add("*:S");
                    // The logcat process keeps running after this thread ends; nothing here stops
                    // it.
                    Runtime.getRuntime().exec(commandList.toArray(new String[commandList.size()]));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }
}
