/*
 * Holds the base host and the request paths that the SDK's HTTP calls use, such as the
 * order-creation path that the pay plugin posts to. It also declares the three hooks an
 * application proxy forwards: attaching the base context, creation, and configuration change.
 */
package com.valvobex.psdk.plugin;

import android.content.Context;
import android.content.res.Configuration;

public interface IApplication {
    /**
     * 基础地址
     */
    String URL_HOST = "https://sdk-host.example";
    /**
     * 初始化
     */
    String URL_INIT = "/fusion-user/fusion/init";
    /**
     * token校验
     */
    String URL_LOGIN_VERIFY = "/fusion-user/fusion/user/login";
    /**
     * 支付下单
     */
    String URL_PAY_ORDER = "/fusion-order/fusion/order/create";
    /**
     * 通知游戏充值成功
     */
    String URL_PAY_NOTIFY = "/fusion-order/fusion/order/notify";
    /**
     * 轮询订单状态
     */
    String URL_PAY_STATUS = "/fusion-order/fusion/order/check";
    /**
     * 拓展数据上报
     */
    String URL_ROLE_DATA = "/report/role";
    /**
     * 拓展数据上报心跳
     */
    String URL_UPDATE_TIME = "/report/heartbeat";

    void onProxyAttachBaseContext(Context base);

    void onProxyCreate();

    void onProxyConfigurationChanged(Configuration newConfig);
}
