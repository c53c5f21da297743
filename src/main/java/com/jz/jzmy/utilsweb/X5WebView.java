/*
 * Gives a Tencent X5 WebView the same bridge wiring as the system view. JS and DOM storage are
 * turned on, the bridge object is exposed under BridgeInterface.NAME, and the bridge script is
 * re-run whenever a page finishes. registerHandler, callHandler and both send methods forward to
 * the single bridge instance. Because of this, page calls made before the first onPageFinished
 * find no window.WebViewJavascriptBridge.
 */
package com.jz.jzmy.utilsweb;

import android.content.Context;
import android.util.AttributeSet;

import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

/**
 * Tencent X5 WebView with the JS bridge (see BridgeInterface); JS and DOM storage are on.
 */
public class X5WebView extends WebView implements WebViewJavascriptBridge {
    /**
     * evaluateJavascript is X5's own method here; the result callback is null, so the script's
     * value is ignored.
     */
    private final BridgeInterface mBridge = new BridgeInterface() {
        @Override
        protected void evaluate(String js) {
            evaluateJavascript(js, null);
        }
    };

    public X5WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        addJavascriptInterface(mBridge, BridgeInterface.NAME);
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Runs on every finished load, since each navigation loses the injected object.
                // The script's guard skips a second injection on the same page.
                mBridge.onPageFinished();
            }
        });
    }

    public void registerHandler(String handlerName, BridgeHandler handler) {
        mBridge.registerHandler(handlerName, handler);
    }

    /**
     * Calls the page handler; the callback, if not null, gets its reply.
     */
    public void callHandler(String handlerName, String data, CallBackFunction callBack) {
        mBridge.callHandler(handlerName, data, callBack);
    }

    @Override
    public void send(String data) {
        send(data, null);
    }

    @Override
    public void send(String data, CallBackFunction responseCallback) {
        // send is callHandler with handler name "". The page answers only if it registered a
        // handler under the empty name.
        mBridge.callHandler("", data, responseCallback);
    }
}
