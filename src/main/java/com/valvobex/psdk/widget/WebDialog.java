/*
 * Shows a payment web page in a non-cancelable dialog and reports the result to the SDK listener
 * when the dialog closes. The page runs with JavaScript on and can call an "android" bridge to set
 * or clear the title or to close the dialog. Links whose URL does not start with "http" open an
 * external app through ACTION_VIEW and mark the order as paying. On dismiss, a paying order gets
 * one OrderPollTask status check, which leads to onPay(1000, orderId) or onPay(1001, msg); any
 * other order reports 1001 with a cancel message. dismiss also destroys the WebView.
 */
package com.valvobex.psdk.widget;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.ArrayMap;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valvobex.center.widget.LineProgressBar;
import com.valvobex.psdk.SSPAdTracking;
import com.valvobex.psdk.SSPSDK;
import com.valvobex.psdk.bean.Payment;
import com.valvobex.psdk.task.OrderPollTask;
import com.valvobex.utils.ResourceHelper;
import com.valvobex.utils.SDKLogger;
import com.valvobex.utils.SDKUtils;
import com.valvobex.utils.http.HttpListener;

import java.util.Map;

import org.json.JSONObject;

public class WebDialog extends Dialog {
  private static final String TAG = WebDialog.class.getSimpleName();
  private Context mContext;
  private LineProgressBar linePB;
  private TextView title;
  private WebView mWebView;
  private Payment payment;
  private String mainUrl;// 充值页面
  /**
   * Set only in toPayPage and never reset; it decides what the dismiss listener reports.
   */
  private boolean isPaying;

  public WebDialog(Context context, Payment payment, String url) {
    super(context);
    mContext = context;
    this.payment = payment;
    mainUrl = url;
    // Order matters: initView creates mWebView, initWebView sets it up, and only then the page
    // loads.
    initView();
    initWebView();
    mWebView.loadUrl(mainUrl);
  }

  private void initView() {
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    // Not cancelable, so back and outside taps do nothing; the close button, the backGame bridge
    // call or dismiss() close the dialog.
    setCancelable(false);
    setContentView(ResourceHelper.getIdByName(mContext, "layout", "ssp_web_dialog"));
    LinearLayout layout = findViewById(ResourceHelper.getIdByName(mContext, "id", "ssp_web_dia_container"));
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    // Built with the application context and added to the layout container at runtime, not
    // declared in the XML layout.
    mWebView = new WebView(mContext.getApplicationContext());
    mWebView.setLayoutParams(params);
    layout.addView(mWebView);
    linePB = findViewById(ResourceHelper.getIdByName(mContext, "id", "ssp_web_dia_lpb"));
    linePB.setColor(ResourceHelper.getColorById(mContext, "ssc_main_color"));
    linePB.setProgress(0);
    title = findViewById(ResourceHelper.getIdByName(mContext, "id", "ssp_web_dia_title"));
    findViewById(ResourceHelper.getIdByName(mContext, "id", "ssp_web_dia_close")).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        dismiss();
      }
    });
    setOnDismissListener(new OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        if (isPaying) {
          OrderPollTask task = new OrderPollTask(mContext);
          // Frequency 1 and interval 0 mean one status request with no retry or wait.
          task.check(payment.getOrderId(), new HttpListener() {
            @Override
            public void onResponse(JSONObject result) {
              SDKLogger.d(TAG, payment.getOrderId() + " pay success");
              SSPSDK.getInstance().getListener().onPay(1000, payment.getOrderId());
              // When the reply has adtPurchase 1, the order and product fields are sent to ad
              // tracking as a purchase event.
              if (result.optInt("adtPurchase", 0) == 1) {
                Map<String, Object> param = new ArrayMap<>();
                param.put("orderId", payment.getOrderId());
                param.put("productId", payment.getProductId());
                param.put("productName", payment.getProductName());
                param.put("productPrice", payment.getProductPrice());
                SSPAdTracking.getInstance().onPurchase(param);
              }
            }

            @Override
            public void onFailed(int errCode, String msg) {
              SDKLogger.d(TAG, payment.getOrderId() + " pay fail: " + msg);
              SSPSDK.getInstance().getListener().onPay(1001, msg);
            }
          }, 1, 0);
        } else
          SSPSDK.getInstance().getListener().onPay(1001, "订单已取消");
      }
    });
  }

  private void initWebView() {
    mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
    mWebView.getSettings().setJavaScriptEnabled(true);
    // Exposed to the page's JavaScript as "android"; only the @JavascriptInterface methods of
    // ObjectJS can be called.
    mWebView.addJavascriptInterface(new ObjectJS(), "android");
    //文字编码
    mWebView.getSettings().setDefaultTextEncodingName("UTF-8");
    //不能缩放
    mWebView.getSettings().setSupportZoom(false);
    mWebView.getSettings().setBuiltInZoomControls(false);
    mWebView.getSettings().setDisplayZoomControls(false);

    //将图片调整到适合WebView的大小
    mWebView.getSettings().setUseWideViewPort(true);
    // 缩放至屏幕的大小
    mWebView.getSettings().setLoadWithOverviewMode(true);
    // 排版适应屏幕
    mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
    //隐藏滑动条
    mWebView.setVerticalScrollBarEnabled(false);
    // 禁用缓存
    mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
    // The mixed-content setting exists only from API 21, so older devices skip it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    }
    // 禁用文件
    mWebView.getSettings().setAllowFileAccess(false);
    mWebView.getSettings().setAllowFileAccessFromFileURLs(false);
    mWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
    // 禁用越界滚动
    mWebView.setOverScrollMode(View.OVER_SCROLL_NEVER);
    mWebView.setWebViewClient(new WebViewClient() {
      // The request overload runs on API 24 and up, the string one on older devices; both send
      // every URL through toPayPage.
      @TargetApi(Build.VERSION_CODES.N)
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        if (toPayPage(view, url)) {
          return true;
        }
        return super.shouldOverrideUrlLoading(view, request);
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (toPayPage(view, url)) {
          return true;
        }
        return super.shouldOverrideUrlLoading(view, url);
      }

      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
        linePB.setColor(ResourceHelper.getColorById(mContext, "ssc_main_color"));
        super.onPageStarted(view, url, favicon);
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        // The bar color goes to 0 when a page finishes and is set back at the next page start.
        linePB.setColor(0);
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
  public void show() {
    // Window attributes are set after super.show(): a fixed, centered box 340 dp wide and 300 dp
    // tall (200 × 1.5).
    super.show();
    WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
    layoutParams.gravity = Gravity.CENTER;
    layoutParams.width = SDKUtils.dip2px(mContext, 340);
    layoutParams.height = SDKUtils.dip2px(mContext, 200 * 1.5f);
    getWindow().setAttributes(layoutParams);
  }

  @Override
  public void dismiss() {
    // super.dismiss() runs first, so the dismiss listener and its status check start before the
    // WebView is torn down.
    super.dismiss();
    if (mWebView != null) {
      // The WebView is blanked, stopped and unhooked from its clients before destroy, so no
      // progress or page callbacks arrive afterwards.
      mWebView.loadUrl("about:blank");
      mWebView.stopLoading();
      mWebView.setWebChromeClient(null);
      mWebView.setWebViewClient(null);
      mWebView.removeAllViews();

      // It must be detached from its parent before destroy().
      if (mWebView.getParent() != null) {
        ((ViewGroup) mWebView.getParent()).removeView(mWebView);
      }
      mWebView.setTag(null);
      mWebView.clearHistory();
      mWebView.clearFormData();
      mWebView.clearCache(true);
      mWebView.destroy();
      // Set to null so a second dismiss skips this cleanup; the dialog cannot load pages
      // afterwards.
      mWebView = null;
    }
  }

  private boolean toPayPage(WebView view, String url) {
    SDKLogger.d(TAG, "webview url: " + url);
    if (!url.startsWith("http")) {
      isPaying = true;
      title.setText("支付进行中...");
      try {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        mContext.startActivity(intent);
      } catch (Exception e) {
        Toast.makeText(mContext, "请先安装客户端后再支付！", Toast.LENGTH_LONG).show();
      }
      // Returns true even when the launch fails, so the WebView never tries to load the non-http
      // URL itself.
      return true;
    }
    return false;
  }

  /**
   * The bridge methods do not run on the UI thread, so each one posts its view work through
   * runOnUiThread; mContext must be an Activity, or the cast fails.
   */
  class ObjectJS {
    @JavascriptInterface
    public void inBackPage() {
      SDKLogger.d(TAG, "in pay feedback page");
      ((Activity) mContext).runOnUiThread(new Runnable() {
        @Override
        public void run() {
          title.setText("");
        }
      });
    }

    @JavascriptInterface
    public void backGame() {
      ((Activity) mContext).runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // Closing from the page goes through dismiss(), so it reports the result just like the
          // close button does.
          dismiss();
        }
      });
    }

    @JavascriptInterface
    public void setTitle(final String sTitle) {
      ((Activity) mContext).runOnUiThread(new Runnable() {
        @Override
        public void run() {
          title.setText(sTitle);
        }
      });
    }
  }
}
