/*
 * Shows a web page in a small centered dialog built in code, with a spinner until a page finishes
 * loading and a close icon at the top right. It extends Dialog directly, so LoginController does
 * not track it. Page script can call openFloat and openUrl through the "android" bridge; both hop
 * to the UI thread because bridge calls arrive on a background thread. dismiss destroys the web
 * view, so an instance serves one showing.
 */
package com.valvobex.center.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.valvobex.center.controller.Floating;
import com.valvobex.utils.ResourceHelper;
import com.valvobex.utils.SDKUtils;

/**
 * 带关闭按钮的网页弹窗
 */
public class FirstWebDialog extends Dialog {
    private WebView mWebView;
    private Context mContext;
    private ProgressBar loadingView;
    private int webWidth;
    /**
     * Window size is chosen from the orientation at construction and applied in show().
     */
    private int webHeight;

    public FirstWebDialog(Context context,String url) {
        super(context);
        this.mContext=context;
        initView(url);
    }

    private void initView(String url){
        requestWindowFeature(Window.FEATURE_NO_TITLE);//去除标题
        this.setCanceledOnTouchOutside(false);

        RelativeLayout mLayout = new RelativeLayout(mContext);

        int orientation = mContext.getResources().getConfiguration().orientation;
        // Portrait uses 288 by 252 dp and landscape uses 320 by 280 dp, each converted to pixels
        // by SDKUtils.dip2px.
        if(orientation == Configuration.ORIENTATION_PORTRAIT){//竖屏
            webWidth=SDKUtils.dip2px(mContext,288f);
            webHeight=SDKUtils.dip2px(mContext,252f);
        }else{
            webWidth=SDKUtils.dip2px(mContext,320f);
            webHeight=SDKUtils.dip2px(mContext,280f);
        }
        int closeLen=SDKUtils.dip2px(mContext,20f);
        mLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        mLayout.setBackgroundColor(Color.TRANSPARENT);

        mWebView = new WebView(mContext);
        // Exposes ObjectJS to page script as the global object "android"; the bridge needs
        // JavaScript, which is enabled below.
        mWebView.addJavascriptInterface(new ObjectJS(),"android");
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // loadingView is assigned further down but before loadUrl, so it already exists
                // when this callback runs.
                loadingView.setVisibility(View.GONE);
            }
        });

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setDisplayZoomControls(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);

        ViewGroup.MarginLayoutParams wlp=new ViewGroup.MarginLayoutParams(ViewGroup.MarginLayoutParams.MATCH_PARENT, ViewGroup.MarginLayoutParams.MATCH_PARENT);
        // Side margins equal to the close icon's width keep the page clear of the icon at the
        // right, and the same margin on the left keeps the page centered.
        wlp.setMargins(closeLen,0,closeLen,0);
        mWebView.setLayoutParams(wlp);
        mLayout.addView(mWebView);

        loadingView=new ProgressBar(mContext,null, android.R.attr.progressBarStyle);
        int pbLen=SDKUtils.dip2px(mContext,35f);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(pbLen,pbLen);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        loadingView.setLayoutParams(params);
        mLayout.addView(loadingView);

        ImageView close=new ImageView(mContext);
        close.setBackgroundResource(ResourceHelper.getIdByName(mContext,"drawable","ssp_ic_web_close"));
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(closeLen,closeLen);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        close.setLayoutParams(lp);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        mLayout.addView(close);

        setContentView(mLayout);
        mWebView.loadUrl(url);
    }

    @Override
    public void show() {
        super.show();
        // Gravity and size are written after super.show(), so they replace the window attributes
        // in place when it is shown.
        WindowManager.LayoutParams layoutParams=getWindow().getAttributes();
        layoutParams.gravity= Gravity.CENTER;
        layoutParams.width = webWidth;
        layoutParams.height= webHeight;
        getWindow().setAttributes(layoutParams);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // mWebView is cleared at the end, so this check makes any later dismiss skip the teardown.
        if(mWebView!=null){
            // Loading a blank page and stopping halts the current page before the view is detached
            // from its parent and destroyed.
            mWebView.loadUrl("about:blank");
            mWebView.stopLoading();
            mWebView.setWebChromeClient(null);
            mWebView.setWebViewClient(null);
            mWebView.removeAllViews();
            if (mWebView.getParent() != null) {
                ((ViewGroup) mWebView.getParent()).removeView(mWebView);
            }
            mWebView.setTag(null);
            mWebView.clearHistory();
            mWebView.clearFormData();
            mWebView.clearCache(true);
            mWebView.destroy();
            mWebView = null;
        }
    }

    class ObjectJS{
        @JavascriptInterface
        public void openFloat(final String url){
            ((Activity)mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The dialog closes before the floating window opens the given url.
                    dismiss();
                    Floating.getInstance().openFloatByUrl(url);
                }
            });
        }

        @JavascriptInterface
        public void openUrl(final String url){
            ((Activity)mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Failures while opening the browser are caught and only printed.
                    try {
                        SDKUtils.openBrowser(mContext,url);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });
        }
    }
}
