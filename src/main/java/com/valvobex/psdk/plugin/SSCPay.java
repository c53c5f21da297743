/*
 * Places a payment order with the fusion server and opens the returned payment page. pay gathers
 * the login token, role and product fields into a request map and posts it to the order-creation
 * path. The listener then either stores the server order number on the Payment and shows a
 * WebDialog for the order URL, or reports code 1001 to the game listener.
 */
package com.valvobex.psdk.plugin;

import android.text.TextUtils;
import android.util.ArrayMap;

import com.valvobex.center.SSCenter;
import com.valvobex.center.widget.AntiTipsDialog;
import com.valvobex.center.widget.BaseDialog;
import com.valvobex.psdk.SSPSDK;
import com.valvobex.psdk.SSPUser;
import com.valvobex.psdk.adapter.PayAdapter;
import com.valvobex.psdk.bean.Payment;
import com.valvobex.psdk.bean.RoleInfo;
import com.valvobex.psdk.widget.WebDialog;
import com.valvobex.utils.ResourceHelper;
import com.valvobex.utils.http.HttpListener;
import com.valvobex.utils.http.HttpTask;

import org.json.JSONException;
import org.json.JSONObject;

public class SSCPay extends PayAdapter {

    /**
     * Left empty; ordering goes through the pay override below.
     */
    @Override
    protected void payByChannel(RoleInfo role, Payment payment) {
    }

    /**
     * 直接下单
     */
    @Override
    public void pay(RoleInfo role, Payment payment) {
        ArrayMap<String, Object> payMaps = new ArrayMap<>();
        payMaps.put("ftoken", SSPUser.getInstance().getFToken());
        payMaps.put("serverId", role.getServerId());
        payMaps.put("serverName", role.getServerName());
        payMaps.put("roleId", role.getRoleId());
        payMaps.put("roleName", role.getRoleName());
        payMaps.put("orderId", payment.getOrderId());
        payMaps.put("productId", payment.getProductId());
        payMaps.put("productName", payment.getProductName());
        payMaps.put("amount", payment.getProductPrice());
        // A null channelInfo is sent as an empty string, whereas a null ext leaves the extra key
        // out entirely.
        payMaps.put("channelInfo", payment.getChannelInfo() == null ? "" : payment.getChannelInfo());
        if (payment.getExt() != null) {
            payMaps.put("extra", payment.getExt());
        }
        HttpTask task = new HttpTask(SSPSDK.getInstance().getContext());
        HttpListener httpListener = new HttpListener() {
            @Override
            public void onResponse(JSONObject data) throws JSONException {
                //填充orderNo
                if (TextUtils.isEmpty(data.getString("orderNo"))) {
                    SSPSDK.getInstance().getListener().onPay(1001, "fusion orderNo is empty");
                } else {
                    // Overwrites the game's order id with the server's order number before the
                    // Payment is handed to WebDialog.
                    payment.setOrderId(data.getString("orderNo"));
                    //获取支付链接,webview加载
                    if (data.has("orderUrl") && !TextUtils.isEmpty(data.getString("orderUrl"))) {
                        WebDialog dialog = new WebDialog(SSPSDK.getInstance().getContext(), payment, data.getString("orderUrl"));
                        dialog.show();
                    }
                }
            }

            @Override
            public void onFailed(int type, String msg) {
                // Type 1 shows msg in a tip dialog and type 2 starts real-name verification; every
                // failure type, these included, still reports 1001 with msg.
                if (type == 1) {
                    AntiTipsDialog dialog = new AntiTipsDialog(SSPSDK.getInstance().getContext(), msg, ResourceHelper.getStringById(
                            SSPSDK.getInstance().getContext(), "ssc_over"), null);
                    dialog.show();
                }
                if (type == 2) {
                    SSCenter.getInstance().realName();
                }
                SSPSDK.getInstance().getListener().onPay(1001, msg);
            }
        };
        task.doPost(IApplication.URL_PAY_ORDER, payMaps, httpListener, 0,
                new BaseDialog(SSPSDK.getInstance().getContext(), false));
    }

    @Override
    public boolean isSupportMethod(String methodName) {
        // Claims support for every method name.
        return true;
    }
}
