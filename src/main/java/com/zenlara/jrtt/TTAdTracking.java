/*
 * Bridges SDK lifecycle events to the AppLog analytics library. The constructor forwards activity
 * pause and resume to AppLog, onActive configures and starts AppLog, and onRegister and onPurchase
 * report game events through GameReportHelper. AppLog.init is called only in onActive, so that
 * call sets up the library the other callbacks report to.
 */
package com.zenlara.jrtt;

import com.bytedance.applog.AppLog;
import com.bytedance.applog.GameReportHelper;
import com.bytedance.applog.ILogger;
import com.bytedance.applog.IOaidObserver;
import com.bytedance.applog.InitConfig;
import com.valvobex.psdk.SSPSDK;
import com.valvobex.psdk.adapter.ActivityAdapter;
import com.valvobex.psdk.adapter.AdtAdapter;
import com.valvobex.psdk.plugin.PluginFactory;
import com.valvobex.utils.SDKLogger;
import com.valvobex.utils.SDKUtils;

import java.util.Map;

public class TTAdTracking extends AdtAdapter {


    /**
     * The forwarding is registered as soon as this adapter is built, before onActive has
     * initialized AppLog.
     */
    public TTAdTracking() {
        // 将Activity的onPause/onResume转发给AppLog
        SSPSDK.getInstance().setActivity(new ActivityAdapter() {
            @Override
            public void onPause() {
                AppLog.onPause(SSPSDK.getInstance().getContext());
            }

            @Override
            public void onResume() {
                AppLog.onResume(SSPSDK.getInstance().getContext());
            }

        });
    }

    @Override
    public void onActive(Map<String, Object> data) {
        SDKLogger.d("jrtt", "onActive");
        //创建InitConfig对象，第一个字段为AppId，第二个字段为渠道。
        String appid = PluginFactory.getInstance().getDevInfo().get("AppId");
        // The numeric channel ID becomes a string by concatenation with an empty string.
        InitConfig config = new InitConfig(appid, SSPSDK.getInstance().getChannelID() + "");
        //通过setUriConfig设置服务端部署区域
        config.setUriConfig(0);
        config.setEnablePlay(true);
        //开启AB TEST
        config.setAbEnable(true);
        //设置自动启动
        config.setAutoStart(true);
        if (SDKLogger.DEBUG) {
            config.setLogger(new ILogger() {
                @Override
                public void log(String msg, Throwable throwable) {
                    SDKLogger.d("jrtt", msg);
                }
            });
        }
        AppLog.setOaidObserver(new IOaidObserver() {
            @Override
            public void onOaidLoaded(IOaidObserver.Oaid oaid) {
                SDKLogger.d("jrtt", "oaid: " + oaid.id);
            }
        });
        AppLog.init(SSPSDK.getInstance().getApplication(), config);
        // isFirstStarted defaults to true, so on the first activation AppLog.onResume is called by
        // hand once and the flag is saved as false; later activations skip this step.
        if (SDKUtils.getSP(SSPSDK.getInstance().getContext(), "isFirstStarted", true)) {
            SDKLogger.d("jrtt", "invoke AppLog.onResume in active event");
            AppLog.onResume(SSPSDK.getInstance().getContext());
            SDKUtils.saveSP(SSPSDK.getInstance().getContext(), "isFirstStarted", false);
        }
    }

    @Override
    public void onRegister(Map<String, Object> data) {
        SDKLogger.d("jrtt", "onRegister: " + data.toString());
        GameReportHelper.onEventRegister((String) data.get("type"), true);
    }

    @Override
    public void onPurchase(Map<String, Object> data) {
        SDKLogger.d("jrtt", "onPurchase: " + data.toString());
        //金额单位分
        GameReportHelper.onEventPurchase("", (String) data.get("productName"), (String) data.get("productId"), 1, "unKnown", "¥", true, (Integer) data.get("productPrice") / 100);
    }

    @Override
    public boolean isSupportMethod(String methodName) {
        // Claims support for every method name.
        return true;
    }


}
