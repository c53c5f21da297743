package com.valvobex.psdk.adapter;

import com.valvobex.psdk.plugin.IAdTracking;

import java.util.Map;

/**
 * ad tracking, a subclass overrides only the events its platform reports
 */
public abstract class AdtAdapter implements IAdTracking {

    /**
     * An empty body ignores params. A platform that lacks an event simply leaves that method
     * alone.
     */
    @Override
    public void onActive(Map<String, Object> params) {
        // 空实现
    }

    @Override
    public void onRegister(Map<String, Object> params) {
        // 空实现
    }

    @Override
    public void onLogin(Map<String, Object> params) {
        // 空实现
    }

    @Override
    public void onPurchase(Map<String, Object> params) {
        // 空实现
    }

    @Override
    public void onCustomEvent(Map<String, Object> params) {
        // 空实现
    }
}
