/*
 * Holds one shared ad-tracking plugin, obtained from PluginFactory when init runs, and forwards
 * activation, registration, login, purchase and custom events to it. Until init has run, or when
 * the factory gives no plugin, each event call does nothing and isSupport returns false.
 */
package com.valvobex.psdk;

import com.valvobex.psdk.plugin.IAdTracking;
import com.valvobex.psdk.plugin.PluginFactory;

import java.util.Map;

public class SSPAdTracking {
    private IAdTracking adtPlugin;

    private static SSPAdTracking instance;

    public static synchronized SSPAdTracking getInstance() {
        if (instance == null) {
            instance = new SSPAdTracking();
        }
        return instance;
    }

    public void init() {
        // SSPSDK.onCreate(Activity) calls this, so events sent before that are dropped.
        adtPlugin = (IAdTracking) PluginFactory.getInstance().initPlugin(IAdTracking.PLUGIN_TYPE);
    }

    public boolean isSupport(String method) {
        return adtPlugin != null && adtPlugin.isSupportMethod(method);
    }

    public void onActive(Map<String, Object> params) {
        if (adtPlugin != null) {
            adtPlugin.onActive(params);
        }
    }

    public void onRegister(Map<String, Object> params) {
        if (adtPlugin != null) {
            adtPlugin.onRegister(params);
        }
    }

    public void onLogin(Map<String, Object> params) {
        if (adtPlugin != null) {
            adtPlugin.onLogin(params);
        }
    }

    public void onPurchase(Map<String, Object> params) {
        if (adtPlugin != null) {
            adtPlugin.onPurchase(params);
        }
    }

    public void onCustomEvent(Map<String, Object> params) {
        if (adtPlugin != null) {
            adtPlugin.onCustomEvent(params);
        }
    }
}
