/*
 * Shows a full-screen web page, using the address from the launching Intent's "url" extra, in a
 * WebView that is built in code and added to a layout container. onCreate sets the layout, makes
 * the status bar transparent, then initView finds the progress bar, title and buttons and hands
 * them to initWebView. The WebView's clients push page progress and titles back into those views.
 * Links with non-http schemes are sent out as ACTION_VIEW intents, and page scripts can trigger
 * logout through an object named "android". Back steps through the WebView history before
 * finishing, and onDestroy tears the WebView down and clears the field.
 */
package com.valvobex.center.widget;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvobex.center.SSCenter;
import com.valvobex.utils.ResourceHelper;

public class WebActivity extends Activity {

    private WebView mWeb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is resolved by name at runtime, and initView looks up its children the same
        // way, so the container, progress bar, title and button ids must exist in "ssc_web_act".
        setContentView(ResourceHelper.getIdByName(this, "layout", "ssc_web_act"));
        setStatusBar(); //设置全局状态栏
        initView();
    }

    @SuppressLint("NewApi")
    protected void setStatusBar() {
        // From Lollipop the content is laid out under a transparent status bar that the window
        // draws itself; on KitKat only the translucent-status flag is added, since
        // setStatusBarColor is not available there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View decorView = getWindow().getDecorView();
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            decorView.setSystemUiVisibility(option);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WindowManager.LayoutParams localLayoutParams = getWindow().getAttributes();
            localLayoutParams.flags = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | localLayoutParams.flags;
        }
        // This replaces the visibility set above rather than adding to it, so on Marshmallow and
        // later SYSTEM_UI_FLAG_LAYOUT_STABLE is dropped and the light-status-bar flag asks for
        // dark icons on the transparent bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    @SuppressLint("JavascriptInterface")
    private void initView() {
        //WebView容器
        LinearLayout webContainer = findViewById(ResourceHelper.getIdByName(this, "id", "ssc_web_act_container"));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
        // The WebView is created with the application context rather than this Activity and is not
        // in the layout, so it is sized to fill the container by hand.
        mWeb = new WebView(getApplicationContext());
        mWeb.setLayoutParams(params);
        webContainer.addView(mWeb);

        //进度条
        LineProgressBar lpb = findViewById(ResourceHelper.getIdByName(this, "id", "ssc_web_act_lpb"));
        lpb.setColor(ResourceHelper.getColorById(this, "ssc_main_color"));
        // Starts empty; onProgressChanged in initWebView drives it from here on.
        lpb.setProgress(0);

        //标题
        TextView title = findViewById(ResourceHelper.getIdByName(this, "id", "ssc_web_act_title"));

        //配置webview
        initWebView(mWeb, title, lpb);

        //控制按钮
        findViewById(ResourceHelper.getIdByName(this, "id", "ssc_web_act_back")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same rule as onBackPressed: step back in the page history first, and close only
                // when there is nothing left to go back to.
                if (mWeb.canGoBack()) {
                    mWeb.goBack();
                } else {
                    WebActivity.this.finish();
                }
            }
        });
        findViewById(ResourceHelper.getIdByName(this, "id", "ssc_web_act_about")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The about button has no action beyond this toast.
                SSToast.showToast(WebActivity.this, "更多功能，敬请期待！", false, true);
            }
        });
        findViewById(ResourceHelper.getIdByName(this, "id", "ssc_web_act_close")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WebActivity.this.finish();
            }
        });
    }


    @SuppressLint({"JavascriptInterface", "AddJavascriptInterface"})
    private void initWebView(WebView webView, TextView title, LineProgressBar lpb) {
        // Page scripts reach this object as window.android, and only methods marked
        // @JavascriptInterface, here logout, are callable.
        webView.addJavascriptInterface(new ObjectJS(), "android");

        WebSettings settings = webView.getSettings();

        settings.setJavaScriptEnabled(true); //开启 JavaScript 支持
        settings.setDefaultTextEncodingName("UTF-8");
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        settings.setLoadsImagesAutomatically(true);
        settings.setDomStorageEnabled(true);
        settings.setSupportZoom(false);//是否可缩放，默认true
        settings.setBuiltInZoomControls(false);// 是否显示缩放按钮，默认false
        settings.setDisplayZoomControls(false); // 隐藏webview缩放按钮
        settings.setUseWideViewPort(true);// 设置此属性，可任意比例缩放大视图
        settings.setLoadWithOverviewMode(true);// 和setUseWideViewPort(true)一起解决网页自适应问题
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webView.setVerticalScrollBarEnabled(false); //取消右侧滚动条

        // Every load goes to the network instead of the cache, and from Lollipop HTTPS pages
        // cannot pull in plain HTTP resources.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // HTTPS pages may not load HTTP subresources.
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        // Pages cannot read local files, and file: URLs cannot reach other files or other origins.
        settings.setAllowFileAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);

        // Renders the WebView in software instead of on a hardware layer.
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Any URL starting with "http", which also covers "https", keeps the default
                // handling inside the WebView. Any other scheme, such as "tel:", goes to whatever
                // app handles ACTION_VIEW, with a toast if none starts. Returning true stops the
                // WebView from trying to load it itself.
                if (url.startsWith("http") || url.startsWith("https")) {
                    return super.shouldOverrideUrlLoading(view, url);
                } else {
                    try {
                        Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(in);
                    } catch (Exception e) {
                        e.printStackTrace();
                        SSToast.showToast(WebActivity.this, "未安装跳转目标程序", false, true);
                    }
                    return true;
                }
            }

            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                if (url.startsWith("http") || url.startsWith("https")) {
                    return super.shouldOverrideUrlLoading(view, request);
                } else {
                    try {
                        Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(in);
                    } catch (Exception e) {
                        e.printStackTrace();
                        SSToast.showToast(WebActivity.this, "未安装跳转目标程序", false, true);
                    }
                    return true;
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any certificate error cancels the load, so a page with an invalid certificate is
                // not shown.
                handler.cancel();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The colour is restored at each page start because onPageFinished hides the bar
                // by making it transparent.
                lpb.setColor(ResourceHelper.getColorById(view.getContext(), "ssc_main_color"));
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                lpb.setColor(Color.TRANSPARENT);
                super.onPageFinished(view, url);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String t) {
                // The top bar title follows the page's own title whenever the WebView reports one.
                title.setText(t);
            }

            @Override
            public void onProgressChanged(WebView view, int progress) {
                lpb.setProgress(progress);
                super.onProgressChanged(view, progress);
            }
        });

        // The page address is only what the starting Intent put under "url".
        String url = getIntent().getStringExtra("url");
        webView.loadUrl(url);
    }

    @SuppressWarnings("deprecation")
    private void syncCookie(String url, String cookie) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(this);
        }
        CookieManager.getInstance().setCookie(url, cookie);
    }

    class ObjectJS {
        @JavascriptInterface
        public void logout() {
            // Bridge methods are called on a WebView background thread, so the logout is posted to
            // the UI thread before SSCenter is called.
            WebActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SSCenter.getInstance().logout();
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // The hardware back button follows the same history-first rule as the on-screen back
        // button.
        if (mWeb.canGoBack()) {
            mWeb.goBack();
        } else {
            finish();
        }
    }

    @SuppressLint("NewApi")
    @Override
    protected void onDestroy() {
        if (mWeb != null) {
            // Loading a blank page and stopping halts the current page first. Clearing both
            // clients keeps late callbacks away from the title and progress views, and detaching
            // from the parent lets destroy() run on an unattached view. Nulling the field makes
            // this block run only once.
            mWeb.loadUrl("about:blank");
            mWeb.stopLoading();
            mWeb.setWebChromeClient(null);
            mWeb.setWebViewClient(null);
            mWeb.removeAllViews();
            if (mWeb.getParent() != null) {
                ((ViewGroup) mWeb.getParent()).removeView(mWeb);
            }
            mWeb.setTag(null);
            mWeb.clearHistory();
            mWeb.clearFormData();
            mWeb.clearCache(true);
            mWeb.destroy();

            mWeb = null;
        }
        super.onDestroy();
    }
}
