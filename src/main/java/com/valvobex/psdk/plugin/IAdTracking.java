/*
 * Defines the plugin contract of type 3, which receives tracking events (activation, registration,
 * login, purchase and custom), each as a map of parameters.
 */
package com.valvobex.psdk.plugin;

import java.util.Map;

public interface IAdTracking extends IPlugin {
    /**
     * 插件类型, 不可改动
     */
    int PLUGIN_TYPE = 3;

    /**
     * 激活
     */
    void onActive(Map<String, Object> params);

    /**
     * 注册
     */
    void onRegister(Map<String, Object> params);

    /**
     * 登录
     */
    void onLogin(Map<String, Object> params);

    /**
     * 付费
     */
    void onPurchase(Map<String, Object> params);

    /**
     * 自定义事件
     */
    void onCustomEvent(Map<String, Object> params);
}
