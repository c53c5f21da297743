/*
 * Checks payment requests and hands them to a pay plugin: the one PluginFactory supplies when it
 * supports the pay plugin type, otherwise the built-in SSCPay. Each rejected request is reported
 * through SSPSDK's game listener as onPay with code 1001 and a message, and pay then returns
 * without reaching the plugin.
 */
package com.valvobex.psdk;

import android.text.TextUtils;

import com.valvobex.psdk.bean.Payment;
import com.valvobex.psdk.bean.RoleInfo;
import com.valvobex.psdk.plugin.IPay;
import com.valvobex.psdk.plugin.PluginFactory;
import com.valvobex.psdk.plugin.SSCPay;
import com.valvobex.utils.SDKLogger;

public class SSPPay {
    private static final String TAG = SSPPay.class.getSimpleName();
    private IPay payPlugin;

    private static SSPPay instance;

    public static synchronized SSPPay getInstance() {
        if (instance == null) {
            instance = new SSPPay();
        }
        return instance;
    }

    public void init() {
        if (!PluginFactory.getInstance().isSupportedPlugin(IPay.PLUGIN_TYPE)) {
            payPlugin = new SSCPay();
        } else {
            payPlugin = (IPay) PluginFactory.getInstance().initPlugin(IPay.PLUGIN_TYPE);
        }
    }

    public boolean isSupport() {
        // True only when a plugin is set and it reports support for the "pay" method.
        return payPlugin != null && payPlugin.isSupportMethod("pay");
    }

    public void pay(RoleInfo roleInfo, Payment payment) {
        // Checks run in order and stop at the first failure: missing objects, empty server or role
        // id, empty order id or product name, then price. For example, a price of 0 yields "order
        // amount error!". A listener must already be set on SSPSDK for these messages to be
        // delivered.
        if (roleInfo == null || payment == null) {
            SSPSDK.getInstance().getListener().onPay(1001, "pay params is null");
            return;
        }
        SDKLogger.d(TAG, "pay roleInfo: " + roleInfo.toString());
        SDKLogger.d(TAG, "pay payment: " + payment.toString());
        if (TextUtils.isEmpty(roleInfo.getServerId()) || TextUtils.isEmpty(roleInfo.getRoleId())) {
            SSPSDK.getInstance().getListener().onPay(1001, "player's server id or role id is empty");
            return;
        }
        if (TextUtils.isEmpty(payment.getOrderId()) || TextUtils.isEmpty(payment.getProductName())) {
            SSPSDK.getInstance().getListener().onPay(1001, "order id or product name is empty");
            return;
        }
        if (payment.getProductPrice() <= 0) {
            SSPSDK.getInstance().getListener().onPay(1001, "order amount error!");
            return;
        }

        // This catches the case where pay() is called before init(), while payPlugin is null.
        if (payPlugin == null) {
            SSPSDK.getInstance().getListener().onPay(1001, "init not completed!");
        } else {
            payPlugin.pay(roleInfo, payment);
        }
    }
}
