package com.jz.jzmy.utilsweb;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import com.jz.jzmy.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Bridge core shared by SystemWebView and X5WebView. The view adds it to the page under NAME and
 * injects JS after every page load; the page then sees window.WebViewJavascriptBridge.
 */
public abstract class BridgeInterface {
    /** Name of this object in the page. */
    public static final String NAME = "SSPBridgeNative";

    /**
     * Page side of the bridge. A second injection does nothing. Page to native goes through
     * callNative / response below; native to page through _handleMessageFromNative(message).
     */
    static final String JS = "(function(){"
            + "if(window.WebViewJavascriptBridge)return;"
            + "var n=window." + NAME + ",handlers={},callbacks={},uid=0;"
            + "function str(d){return d==null?'':(typeof d=='string'?d:JSON.stringify(d));}"
            + "function call(name,data,cb){var id='';"
            + "if(cb){id='js_'+(++uid);callbacks[id]=cb;}n.callNative(name,str(data),id);}"
            + "window.WebViewJavascriptBridge={"
            + "registerHandler:function(name,h){handlers[name]=h;},"
            + "callHandler:call,"
            + "send:function(data,cb){call('',data,cb);},"
            + "_handleMessageFromNative:function(m){"
            + "if(m.responseId){var c=callbacks[m.responseId];delete callbacks[m.responseId];"
            + "if(c)c(m.responseData);return;}"
            + "var h=handlers[m.handlerName];if(!h)return;"
            + "h(m.data,function(r){if(m.callbackId)n.response(m.callbackId,str(r));});}};"
            + "var e=document.createEvent('Events');e.initEvent('WebViewJavascriptBridgeReady');"
            + "document.dispatchEvent(e);})();";

    /**
     * Posts from the JavaScript-interface threads to the main thread. The maps and mUid are only
     * read and written inside runOnMain blocks, so they need no locking.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Registering a name again replaces the earlier handler. The page's send() arrives under the
     * name "".
     */
    private final Map<String, BridgeHandler> mHandlers = new HashMap<String, BridgeHandler>();
    /**
     * Holds each native request's callback until the page replies to it. An entry leaves only
     * through response().
     */
    private final Map<String, CallBackFunction> mCallbacks = new HashMap<String, CallBackFunction>();
    /**
     * Counts native request ids "native_1", "native_2" and so on. The page numbers its own ids
     * with the "js_" prefix.
     */
    private int mUid = 0;

    /** Runs a script in the page; always called on the main thread. */
    protected abstract void evaluate(String js);

    void registerHandler(String handlerName, BridgeHandler handler) {
        mHandlers.put(handlerName, handler);
    }

    /** Calls the page's handler; cb, if not null, gets its reply. Name "" is the default handler. */
    void callHandler(final String handlerName, final String data, final CallBackFunction cb) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                JSONObject m = new JSONObject();
                try {
                    m.put("handlerName", handlerName);
                    // data goes in as a JSON string, so the page handler gets the raw text and
                    // must parse it itself. A null data drops the key, and the page then sees
                    // undefined.
                    m.put("data", data);
                    if (cb != null) {
                        String id = "native_" + (++mUid);
                        mCallbacks.put(id, cb);
                        m.put("callbackId", id);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The message is valid JSON and therefore a valid JS object literal. The call
                // assumes JS is already injected; before the first onPageFinished there is no
                // WebViewJavascriptBridge, and cb is never called.
                evaluate("WebViewJavascriptBridge._handleMessageFromNative(" + m + ");");
            }
        });
    }

    /** Called by the view's WebViewClient when a page has finished loading. */
    void onPageFinished() {
        // Every navigation discards the page's globals, so the bridge is injected again after each
        // load. The JS guard makes a second run on the same page do nothing.
        evaluate(JS);
    }

    /**
     * Page calls the native handler registered under handlerName; an empty callbackId means the
     * page wants no reply.
     */
    @JavascriptInterface
    public void callNative(final String handlerName, final String data, final String callbackId) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                // For an unknown name the request is logged and dropped, and the page's callback
                // is never answered.
                BridgeHandler handler = mHandlers.get(handlerName);
                if (handler == null) {
                    LogUtil.e("no bridge handler for: " + handlerName);
                    return;
                }
                handler.handler(data, new CallBackFunction() {
                    @Override
                    public void onCallBack(String reply) {
                        // The page sends "" when it gave no callback, so any reply is discarded.
                        if (callbackId == null || callbackId.isEmpty())
                            return;
                        JSONObject m = new JSONObject();
                        try {
                            m.put("responseId", callbackId);
                            m.put("responseData", reply);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        final String js = "WebViewJavascriptBridge._handleMessageFromNative(" + m + ");";
                        // A handler may reply later from any thread, so evaluate is brought back
                        // to the main thread.
                        runOnMain(new Runnable() {
                            @Override
                            public void run() {
                                evaluate(js);
                            }
                        });
                    }
                });
            }
        });
    }

    /** Page handler's reply to a native callHandler. */
    @JavascriptInterface
    public void response(final String callbackId, final String data) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                // Removing the entry delivers each reply once. A repeated or unknown id finds
                // nothing and is ignored.
                CallBackFunction cb = mCallbacks.remove(callbackId);
                if (cb != null)
                    cb.onCallBack(data);
            }
        });
    }

    // JS interface calls arrive on a background thread; handlers and evaluate run on the main one.
    private void runOnMain(Runnable r) {
        // On the main thread this runs at once, so a callHandler made there evaluates before it
        // returns.
        if (Looper.myLooper() == Looper.getMainLooper())
            r.run();
        else
            mHandler.post(r);
    }
}
