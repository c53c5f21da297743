/*
 * Keeps one shared web view for H5 pages and forwards loading, navigation, lifecycle and
 * JavaScript-bridge calls to it. initWebView must run first: it builds either an X5WebView or a
 * SystemWebView and stores it with the activity. Every later call checks the concrete type and
 * casts before delegating. Before initWebView, the forwarding methods do nothing, canGoBack
 * returns false and getView returns null. All state lives in the singleton, so a second
 * initWebView call replaces the stored view and activity for every user.
 */
package com.jz.jzmy.utilsweb;

import android.app.Activity;
import android.view.ViewGroup;

import com.jz.jzmy.util.LogUtil;

import java.util.Map;

public class H5WebViewManager {
    /**
     * Typed as ViewGroup so it can hold either engine; the concrete class decides which cast below
     * applies.
     */
    private ViewGroup mWebView = null;
    private Activity mActivity = null;
    /**
     * Records which engine initWebView chose, exactly as the caller passed it.
     */
    private boolean isX5Init = false;

    private static H5WebViewManager instance = null;

    /**
     * Lazily creates the single shared instance on first call; later calls return the same object.
     */
    public static H5WebViewManager getInstance() {
        if (instance == null)
            instance = new H5WebViewManager();
        return instance;
    }

    public ViewGroup getView() {
        return this.mWebView;
    }

    public boolean isX5Init() {
        return isX5Init;
    }

    // H5页面全局浏览器, 按参数使用X5WebView或系统WebView
    public ViewGroup initWebView(Activity activity, boolean isX5Init) {

        // The caller's flag alone picks the engine; no OS version check is made here.
        this.isX5Init = isX5Init;
        mActivity = activity;
        LogUtil.d("start showWebView, isX5Init:" + isX5Init);

        if (isX5Init) {
            this.mWebView = new X5WebView(activity, null);
            LogUtil.d("showWebView => X5WebView");
        } else {
            this.mWebView = new SystemWebView(activity, null);
            LogUtil.d("showWebView => SystemWebView");
        }

        return mWebView;
    }

    public void loadUrl(String url, Map<String, String> additionalHttpHeaders){
        // Guards against calls before initWebView; the failure is only logged, not thrown.
        if (mWebView == null){
            LogUtil.e("mWebView is NULL , load url failed!");
            return;
        }
        LogUtil.d("gameView will load url: " + url);
        if (mWebView instanceof X5WebView ) {
            LogUtil.i("getWebView => X5WebView,start loadUrl");
            ((X5WebView) mWebView).loadUrl(url, additionalHttpHeaders);
        } else if (mWebView instanceof SystemWebView) {
            LogUtil.i("getWebView => SystemWebView,start loadUrl");
            ((SystemWebView) mWebView).loadUrl(url, additionalHttpHeaders);
        }
    }

    /**
     * This also navigates: when the history allows it, it goes back one page and returns true, so
     * a true result means the back step was already taken. Otherwise it returns false and the
     * caller must handle back itself.
     */
    public boolean canGoBack(){
        if (mWebView instanceof X5WebView ) {
            //X5的webview
            if (  ((X5WebView) mWebView).canGoBack() ){
                ((X5WebView)mWebView).goBack();
                return true;
            }
            return false;
        }else if (mWebView instanceof SystemWebView){
            //Android系统的webview
            if ( ((SystemWebView) mWebView).canGoBack() ){
                ((SystemWebView)mWebView).goBack();
                return true;
            }
            return false;
        }
        // Reached when no view has been created yet.
        return false;
    }

    public void clearCache(boolean includeDiskFiles) {
        if (mWebView instanceof X5WebView) {
            ((X5WebView) mWebView).clearCache(includeDiskFiles);
        }
        if (mWebView instanceof SystemWebView) {
            ((SystemWebView) mWebView).clearCache(includeDiskFiles);
        }
    }

    public void clearHistory() {
        if (mWebView instanceof X5WebView) {
            ((X5WebView) mWebView).clearHistory();
        }
        if (mWebView instanceof SystemWebView) {
            ((SystemWebView) mWebView).clearHistory();
        }
    }

    /**
     * Only destroys the view; mWebView keeps its reference, so later calls still forward to the
     * destroyed view.
     */
    public void destroy() {
        if (mWebView instanceof X5WebView) {
            ((X5WebView) mWebView).destroy();
        }
        if (mWebView instanceof SystemWebView) {
            ((SystemWebView) mWebView).destroy();
        }
    }

    public void loadDataWithBaseURL(Object baseUrl, String data, String mimeType, String encoding, Object historyUrl){
        if (mWebView instanceof X5WebView) {
            ((X5WebView) mWebView).loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        }
        if (mWebView instanceof SystemWebView) {
            ((SystemWebView) mWebView).loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        }
    }


    /**
     * onPause and onResume pass activity lifecycle events on to the current view.
     */
    public void onPause() {
        if (mWebView instanceof X5WebView) {
            ((X5WebView) mWebView).onPause();
        }
        if (mWebView instanceof SystemWebView) {
            ((SystemWebView) mWebView).onPause();
        }
    }

    public void onResume() {
        if (mWebView instanceof X5WebView) {
            ((X5WebView) mWebView).onResume();
        }
        if (mWebView instanceof SystemWebView) {
            ((SystemWebView) mWebView).onResume();
        }
    }

    public void reload() {
        if (mWebView instanceof X5WebView) {
            ((X5WebView) mWebView).reload();
        }
        if (mWebView instanceof SystemWebView) {
            ((SystemWebView) mWebView).reload();
        }
    }

    public void stopLoading() {
        if (mWebView instanceof X5WebView) {
            ((X5WebView) mWebView).stopLoading();
        }
        if (mWebView instanceof SystemWebView) {
            ((SystemWebView) mWebView).stopLoading();
        }
    }


    // --------------------------webView JS bridge--------------------------
    public void registerHandler(String handlerName, BridgeHandler handler) {
        if (mWebView instanceof X5WebView) {
            ((X5WebView) mWebView).registerHandler(handlerName, handler);
        }
        if (mWebView instanceof SystemWebView) {
            ((SystemWebView) mWebView).registerHandler(handlerName, handler);
        }
    }


    /**
     * Invokes a page-side handler by name and passes it data; callBack receives the reply data.
     */
    public void callHandler(String handlerName, String data, CallBackFunction callBack) {
        if (mWebView instanceof X5WebView) {
            ((X5WebView) mWebView).callHandler(handlerName, data, callBack);
        }
        if (mWebView instanceof SystemWebView) {
            ((SystemWebView) mWebView).callHandler(handlerName, data, callBack);
        }
    }


}
