/*
 * When X5 is enabled, configures QbSdk and starts X5 environment initialisation as the application
 * starts, and when the view init finishes it broadcasts the action that JzmyActivity waits for
 * before building its web view. The TbsListener only logs download and install progress, and the
 * success flag is added to the broadcast as an extra.
 */
package com.jz.jzmy;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.jz.jzmy.util.AppUtils;
import com.jz.jzmy.util.LogUtil;
import com.valvobex.psdk.SSPApplication;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.TbsListener;

public class JzmyApplication extends SSPApplication {

    /**
     * Only delegates to the superclass.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        /* X5内核初始化周期回调，包括 下载、安装、加载 */
        if (AppUtils.isUseX5WebView()) {
            // 在调用TBS初始化、创建WebView之前进行如下配置
            // 允许非wifi网络下载X5内核
            QbSdk.setDownloadWithoutWifi(true);
            // These callbacks only log; none of them affects when the web view is built.
            QbSdk.setTbsListener(new TbsListener() {
                @Override
                public void onDownloadFinish(int i) {
                    LogUtil.d("onDownloadFinish -->"+"下载X5内核完成："+i);
                }
                @Override
                public void onInstallFinish(int i) {
                    LogUtil.d("onInstallFinish -->"+"安装X5内核进度："+i);
                }
                @Override
                public void onDownloadProgress(int i) {
                    LogUtil.d("onDownloadProgress -->"+"下载X5内核进度："+i);
                }
            });
            // cb is a field initialised when the object is constructed, so it already exists here
            // in onCreate.
            QbSdk.initX5Environment(getApplicationContext(), cb);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    /**
     * onCoreInitFinished only logs; the activity is signalled only from onViewInitFinished.
     */
    QbSdk.PreInitCallback cb = new QbSdk.PreInitCallback() {
        @Override
        public void onCoreInitFinished() {
            LogUtil.d(" onCoreInitFinished-->");
        }
        /**
         * X5内核加载结束后回调
         * @param b 是否成功加载X5内核
         */
        @Override
        public void onViewInitFinished(boolean b) {
            LogUtil.d("onViewInitFinished: 加载X5内核是否成功: "+ b);
            // x5內核初始化完成後，發送廣播刷新H5
            Intent intent = new Intent("com.jzmy.h5view");
            // Carries the success flag as the string "true" or "false" under the key x5init.
            Bundle bundle = new Bundle();
            bundle.putString("x5init",String.valueOf(b));
            intent.putExtras(bundle);
            // Sent through the application, so it needs no activity. The result is sent as a
            // string extra, but the receiver treats any arrival as ready.
            sendBroadcast(intent);
        }
    };
}
