/*
 * Captures uncaught exceptions as a timestamped stack-trace text, stores it under the
 * "ssp_game_crash" key and posts it with game, channel and device details as JSON to a crash
 * endpoint. getInstance hands out one shared handler, and init must run once with a Context before
 * any crash, because it installs the handler and keeps the previous default. The stored text is
 * cleared only after the server returns a non-empty response, so a crash whose upload failed is
 * sent again on the next init. After recording, control passes to the previous default handler, or
 * the process is killed.
 */
package com.valvobex.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.valvobex.psdk.SSPSDK;
import com.valvobex.psdk.SSPUser;
import com.valvobex.psdk.plugin.IApplication;
import com.valvobex.psdk.plugin.PluginFactory;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = CrashHandler.class.getSimpleName();
    private static CrashHandler mInstance;
    private Context mContext;
    private Thread.UncaughtExceptionHandler mDefaultHandler;
    /**
     * Guards against a second install, which would capture this handler itself as mDefaultHandler
     * and make uncaughtException call itself.
     */
    private boolean inited = false;
    private boolean isOpen = true;

    public static synchronized CrashHandler getInstance() {
        if (mInstance == null) {
            mInstance = new CrashHandler();
        }
        return mInstance;
    }

    public void init(Context c) {
        if (!inited) {
            mContext = c;
            mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
            inited = true;
            // Resends a crash saved by an earlier run that was never acknowledged; an empty stored
            // value makes reportCrash do nothing.
            reportCrash(SDKUtils.getSP(mContext, "ssp_game_crash", ""));
        }
    }

    public void setOpen(boolean open) {
        isOpen = open;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // With setOpen(false) the crash is neither stored nor sent, but it is still forwarded
        // below.
        if (isOpen) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
            StringBuilder sb = new StringBuilder(format.format(new Date()));
            printStackTrace(sb, e);
            SDKUtils.saveSP(mContext, "ssp_game_crash", sb.toString());
            reportCrash(sb.toString());
            try {
                // Gives the background upload up to three seconds before the process is handed on
                // or killed; an interrupt only shortens the wait.
                Thread.sleep(3000L);
            } catch (InterruptedException ignored) {
            }
        }
        // Chaining keeps whatever crash behaviour was installed before init.
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(t, e);
        } else {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    private void reportCrash(final String cause) {
        if (!TextUtils.isEmpty(cause)) {
            SDKLogger.d(TAG, "uncaughtException: " + cause);
            // Each report gets its own worker thread, so the upload never runs on the crashing
            // thread.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        String strURL = "https://rhs.game-sdk.example";
                        ArrayMap<String, String> map = PluginFactory.getInstance().getDevInfo();
                        // A non-empty DOMAIN from the dev info replaces the built-in base URL.
                        if (map.containsKey("DOMAIN") && !TextUtils.isEmpty(map.get("DOMAIN"))) {
                            strURL = map.get("DOMAIN");
                        }
                        // Only the first occurrence of "rhs" is replaced; a custom domain without
                        // it passes through unchanged before the path constant is appended.
                        strURL = strURL.replaceFirst("rhs", "xtsb");
                        strURL = strURL + IApplication.URL_UPDATE_TIME;

                        Map<String, Object> param = new ArrayMap<String, Object>();
                        param.put("gameId", SSPSDK.getInstance().getGameID());
                        param.put("subChannelId", SSPSDK.getInstance().getChannelID());
                        param.put("version", SSPSDK.VERSION);
                        param.put("dataType", 2);
                        param.put("ftoken", SSPUser.getInstance().getFToken() == null ? "" : SSPUser.getInstance().getFToken());
                        // The device id falls back in order: IMEI, then OAID, then the pseudo ID,
                        // each used only if the previous one is empty.
                        String deviceId = SDKUtils.getIMEI(mContext);
                        if (TextUtils.isEmpty(deviceId)) {
                            deviceId = SSPSDK.getInstance().getOAID();
                        }
                        if (TextUtils.isEmpty(deviceId)) {
                            deviceId = SDKUtils.getPseudoID(mContext);
                        }
                        param.put("deviceId", deviceId);
                        param.put("model", SDKUtils.getModel());
                        param.put("release", "AND" + SDKUtils.getRelease());
                        param.put("appVersion", SDKUtils.getVersionName(mContext));
                        param.put("activeTime", SDKUtils.getSP(mContext, "activeTime", ""));
                        param.put("time", System.currentTimeMillis());
                        param.put("exCause", cause);
                        param.put("extMap", SDKUtils.getSP(mContext, "ssp_extra", ""));

                        SDKLogger.d(TAG, "URL: " + strURL);
                        // The map becomes one flat JSON object; exCause carries the full timestamp
                        // and trace text.
                        String strParams = new JSONObject(param).toString();
                        // the body carries the user token, so only its size is logged
                        SDKLogger.d(TAG, "Request length: " + strParams.length());
                        String result = SDKUtils.httpConnect(strURL, "POST", "application/json", strParams);
                        // Any non-empty response counts as delivered and clears the stored crash;
                        // an empty one leaves it for the next init.
                        if (!TextUtils.isEmpty(result)) {
                            SDKUtils.saveSP(mContext, "ssp_game_crash", "");
                        }
                    } catch (Exception e) {
                        // Failures are only logged, so the stored crash stays and is retried at
                        // the next init.
                        SDKLogger.d(TAG, "reportCrash exception: " + e.getLocalizedMessage());
                    }
                }
            });
            // The queued report still runs; the worker thread then ends.
            executor.shutdown();
        }
    }

    /**
     * Appends the exception's toString and then one "\n\tat frame" line per stack element, then
     * repeats this for each cause in turn without a "Caused by" label.
     */
    private static void printStackTrace(StringBuilder sb, Throwable e) {
        //第一步：获取错误信息
        StackTraceElement[] ses = e.getStackTrace();

        //第二步：拼装错误信息
        sb.append("\n").append(e.toString());
        for (StackTraceElement se : ses) {
            sb.append("\n\tat ").append(se.toString());
        }

        // 递归当前异常的cause异常
        Throwable ec = e.getCause();
        if (ec != null) {
            printStackTrace(sb, ec);
        }
    }
}
