/*
 * Stand-in for ByteDance AppLog's GameReportHelper (com.bytedance.applog, the older root-package
 * layout): turns game events into AppLog events.
 */
package com.bytedance.applog;

public class GameReportHelper {

    public static void onEventRegister(String method, boolean isSuccess) {
        AppLog.onEvent("register:method=" + method + ",success=" + isSuccess);
    }

    /** amount is in yuan. */
    public static void onEventPurchase(String type, String name, String id, int num, String channel,
                                       String currency, boolean isSuccess, int amount) {
        AppLog.onEvent("purchase:type=" + type + ",name=" + name + ",id=" + id + ",num=" + num + ",channel=" + channel
                + ",currency=" + currency + ",success=" + isSuccess + ",amount=" + amount);
    }
}
