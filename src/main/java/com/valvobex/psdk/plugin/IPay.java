/*
 * Defines the plugin contract of type 2, which starts a payment for a given role.
 */
package com.valvobex.psdk.plugin;

import com.valvobex.psdk.bean.Payment;
import com.valvobex.psdk.bean.RoleInfo;

public interface IPay extends IPlugin {
    /**
     * 插件类型, 不可改动
     */
    int PLUGIN_TYPE = 2;

    /**
     * 支付
     */
    void pay(RoleInfo role, Payment payment);
}
