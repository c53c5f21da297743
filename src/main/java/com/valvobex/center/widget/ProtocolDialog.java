/*
 * Shows a web page inside a dialog with agree and deny buttons, reporting the choice through
 * ReadCallBack. The constructor inflates the layout, wires both buttons, configures the WebView
 * and starts loading the given URL. While the page loads, the WebView clients drive the line
 * progress bar. show sizes the window by orientation each time it is displayed, and dismiss tears
 * the WebView down for good.
 */
package com.valvobex.center.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valvobex.utils.ResourceHelper;
import com.valvobex.utils.SDKUtils;

public class ProtocolDialog extends BaseDialog {
    private LineProgressBar linePB;
    private WebView mWebView;

    /**
     * callBack is used without a null check, so it must be supplied. Each button dismisses the
     * dialog first and then reports agree or denial.
     */
    public ProtocolDialog(Context context, String url, final ReadCallBack callBack) {
        super(context);
        setContentView(ResourceHelper.getIdByName(mContext, "layout", "ssc_user_protocol"));
        mWebView = findViewById(ResourceHelper.getIdByName(mContext, "id", "proto_webview"));
        linePB = findViewById(ResourceHelper.getIdByName(mContext, "id", "ssp_web_dia_lpb"));
        linePB.setColor(ResourceHelper.getColorById(mContext, "ssc_main_color"));
        linePB.setProgress(0);
        findViewById(ResourceHelper.getIdByName(mContext, "id", "btn_denial")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProtocolDialog.this.dismiss();
                callBack.denial();
            }
        });
        findViewById(ResourceHelper.getIdByName(mContext, "id", "btn_agree")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProtocolDialog.this.dismiss();
                callBack.agree();
            }
        });
        initWebView();
        mWebView.loadUrl(url);
    }

    @Override
    public void show() {
        super.show();
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.gravity = Gravity.CENTER;
        ViewGroup.LayoutParams layoutParams = findViewById(ResourceHelper.getIdByName(mContext, "id", "rl_content")).getLayoutParams();
        if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            params.width = SDKUtils.dip2px(mContext, 326);
            params.height = SDKUtils.dip2px(mContext, 422);
            layoutParams.height = SDKUtils.dip2px(mContext, 320);
        } else {
            params.width = SDKUtils.dip2px(mContext, 422);
            params.height = SDKUtils.dip2px(mContext, 322);
            layoutParams.height = SDKUtils.dip2px(mContext, 220);
        }
        getWindow().setAttributes(params);


    }


    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDefaultTextEncodingName("UTF-8");
        mWebView.getSettings().setSupportZoom(false);
        mWebView.getSettings().setBuiltInZoomControls(false);
        mWebView.getSettings().setDisplayZoomControls(false);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // setMixedContentMode exists only from Lollipop (API 21), hence the version check. Older
        // versions keep their default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        mWebView.getSettings().setAllowFileAccess(false);
        mWebView.getSettings().setAllowFileAccessFromFileURLs(false);
        mWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        mWebView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // The bar takes the theme color while a page loads and turns transparent when it finishes,
        // which is also when the WebView is made visible. Progress values from 0 to 100 go
        // straight to the bar.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                linePB.setColor(ResourceHelper.getColorById(mContext, "ssc_main_color"));
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                linePB.setColor(Color.TRANSPARENT);
                mWebView.setVisibility(View.VISIBLE);
                super.onPageFinished(view, url);
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                linePB.setProgress(newProgress);
                super.onProgressChanged(view, newProgress);
            }
        });
    }

    @Override
    public void dismiss() {
        super.dismiss();
        if (mWebView != null) {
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

    /**
     * Each method is called after the dialog has been dismissed by its button.
     */
    public interface ReadCallBack {
        void agree();

        void denial();
    }
}
