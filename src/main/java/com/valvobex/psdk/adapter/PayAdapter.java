/*
 * Base for pay plugins that routes a payment through the server before the channel. pay posts role
 * and payment data with the current token to the order URL. On success it overwrites the payment's
 * order ID, and the product ID and channel info when the server sends them, then startPay either
 * opens a WebDialog for the order URL or calls the subclass's payByChannel. A failed request or an
 * empty order number reports 1001 to the SDK listener, so subclasses only supply the channel
 * payment.
 */
package com.valvobex.psdk.adapter;

import android.text.TextUtils;
import android.util.ArrayMap;

import com.valvobex.center.widget.BaseDialog;
import com.valvobex.psdk.SSPSDK;
import com.valvobex.psdk.SSPUser;
import com.valvobex.psdk.bean.Payment;
import com.valvobex.psdk.bean.RoleInfo;
import com.valvobex.psdk.plugin.IApplication;
import com.valvobex.psdk.plugin.IPay;
import com.valvobex.psdk.widget.WebDialog;
import com.valvobex.utils.http.HttpListener;
import com.valvobex.utils.http.HttpTask;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PayAdapter implements IPay {

    /**
     * fusion pay
     */
    @Override
    public void pay(final RoleInfo role, final Payment payment) {
        ArrayMap<String, Object> payMaps = new ArrayMap<>();
        // The token is null before a login succeeds, and it is not replaced with an empty string
        // here, unlike in submitExtraData.
        payMaps.put("ftoken", SSPUser.getInstance().getFToken());
        payMaps.put("serverId", role.getServerId());
        payMaps.put("serverName", role.getServerName());
        payMaps.put("roleId", role.getRoleId());
        payMaps.put("roleName", role.getRoleName());
        payMaps.put("orderId", payment.getOrderId());
        payMaps.put("productId", payment.getProductId());
        payMaps.put("productName", payment.getProductName());
        payMaps.put("amount", payment.getProductPrice());
        // A null channelInfo is sent as an empty string, and a null ext is left out of the
        // request.
        payMaps.put("channelInfo", payment.getChannelInfo() == null ? "" : payment.getChannelInfo());
        if (payment.getExt() != null) {
            payMaps.put("extra", payment.getExt());
        }
        new HttpTask(SSPSDK.getInstance().getContext()).doPost(IApplication.URL_PAY_ORDER, payMaps, new HttpListener() {
            @Override
            public void onResponse(JSONObject data) throws JSONException {
                // getString throws if "orderNo" is missing, so only a present but empty value
                // reaches the 1001 branch.
                if (TextUtils.isEmpty(data.getString("orderNo"))) {
                    SSPSDK.getInstance().getListener().onPay(1001, "fusion orderNo is empty");
                } else {
                    // fusion orders - orderId
                    payment.setOrderId(data.getString("orderNo"));
                    // optString returns an empty string for a missing key, so an absent productId
                    // or channelInfo keeps the value sent by the client.
                    if (!TextUtils.isEmpty(data.optString("productId"))) {
                        // fusion orders - productId
                        payment.setProductId(data.optString("productId"));
                    }
                    if (!TextUtils.isEmpty(data.optString("channelInfo"))) {
                        payment.setChannelInfo(data.optString("channelInfo"));
                    }
                    // A missing orderUrl becomes an empty string, which makes startPay fall back
                    // to payByChannel.
                    startPay(data.optString("orderUrl"), role, payment);
                }
            }

            @Override
            public void onFailed(int code, String msg) {
                SSPSDK.getInstance().getListener().onPay(1001, msg);
            }
        }, 0, new BaseDialog(SSPSDK.getInstance().getContext(), false));
    }

    /**
     * A non-empty URL opens the web payment dialog; any other value hands the payment, now holding
     * the server order ID, to the channel.
     */
    private void startPay(String orderUrl, RoleInfo role, Payment payment) {
        if (!TextUtils.isEmpty(orderUrl)) {
            new WebDialog(SSPSDK.getInstance().getContext(), payment, orderUrl).show();
        } else {
            payByChannel(role, payment);
        }
    }

    /**
     * channel pay
     */
    protected abstract void payByChannel(RoleInfo role, Payment payment);
}
