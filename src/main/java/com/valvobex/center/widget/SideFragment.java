/*
 * Shows a DialogFragment as a panel on the right side of the screen, holding a WebView.
 * onCreateView binds the views and starts the load. onStart sizes and places the window each time
 * the fragment starts. onClick handles reload, close and the two link buttons. isShow is true from
 * onStart until onDismiss, so callers can ask whether the panel is up. A listener set with
 * setOnDismissListener is passed the dismissed dialog.
 */
package com.valvobex.center.widget;

import android.annotation.SuppressLint;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valvobex.utils.ResourceHelper;
import com.valvobex.utils.SDKLogger;

/**
 * Side panel at the right edge of the screen. It loads the URL given as the show() tag, shows a
 * retry view when the page fails to load and links to the "accountUrl" and "customerUrl"
 * arguments, which open in WebActivity.
 */
public class SideFragment extends DialogFragment implements View.OnClickListener {

    private static final String TAG = SideFragment.class.getSimpleName();

    private DialogInterface.OnDismissListener mDismissListener;
    /**
     * Set in onStart and cleared in onDismiss, not in onStop. A panel hidden behind another
     * activity therefore still counts as shown.
     */
    private boolean isShow;

    private WebView wv_float;
    private View pb_loading, ll_tips;

    public SideFragment() {
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        mDismissListener = listener;
    }

    public boolean isShow() {
        return isShow;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Theme 0 lets the framework choose the default theme for STYLE_NO_TITLE, so the panel has
        // no title bar.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are looked up by resource name, so the ssc_pop_hor layout must contain wv_float,
        // pb_loading, ll_tips, bt_reload, rl_float_close, tv_account and tv_customer. A missing id
        // makes findViewById return null and the next call fails.
        View view = inflater.inflate(ResourceHelper.getIdByName(getActivity(), "layout", "ssc_pop_hor"), container, false);
        wv_float = view.findViewById(ResourceHelper.getIdByName(getActivity(), "id", "wv_float"));
        pb_loading = view.findViewById(ResourceHelper.getIdByName(getActivity(), "id", "pb_loading"));
        ll_tips = view.findViewById(ResourceHelper.getIdByName(getActivity(), "id", "ll_tips"));
        view.findViewById(ResourceHelper.getIdByName(getActivity(), "id", "bt_reload")).setOnClickListener(this);
        view.findViewById(ResourceHelper.getIdByName(getActivity(), "id", "rl_float_close")).setOnClickListener(this);
        view.findViewById(ResourceHelper.getIdByName(getActivity(), "id", "tv_account")).setOnClickListener(this);
        view.findViewById(ResourceHelper.getIdByName(getActivity(), "id", "tv_customer")).setOnClickListener(this);

        wv_float.getSettings().setJavaScriptEnabled(true);
        wv_float.getSettings().setDomStorageEnabled(true);
        // The client both drives the loading spinner and shows the retry view. It also keeps links
        // inside this WebView instead of handing them to a browser.
        wv_float.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Shown at every page start, including a reload from bt_reload, and hidden again
                // in onPageFinished.
                pb_loading.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                pb_loading.setVisibility(View.GONE);
            }

            /**
             * The old callback is the one every API level reports main-frame errors to; the retry
             * view covers the page until bt_reload is pressed.
             */
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                SDKLogger.d(TAG, "onReceivedError: " + errorCode + " " + description);
                // The retry view is only hidden by bt_reload. If the retried load fails again,
                // this callback shows it once more.
                ll_tips.setVisibility(View.VISIBLE);
            }
        });
        // The URL is the tag given to show().
        wv_float.loadUrl(getTag());
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        isShow = true;
        // A panel of 60% of the screen width along the whole right edge.
        Window window = getDialog().getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Hides the status bar while the panel's window has focus.
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.setGravity(Gravity.END | Gravity.TOP);
        // Width is truncated to whole pixels. On a screen 1920 px wide the panel is
        // (int)(1920*0.6) = 1152 px wide and as tall as the screen.
        window.setLayout((int) (getResources().getDisplayMetrics().widthPixels * 0.6f),
                ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == ResourceHelper.getIdByName(getActivity(), "id", "bt_reload")) {
            ll_tips.setVisibility(View.GONE);
            // Tips are hidden before reload so that a fresh failure can show them again.
            wv_float.reload();
        }
        if (v.getId() == ResourceHelper.getIdByName(getActivity(), "id", "rl_float_close")) {
            // Unlike dismiss(), this does not throw when the activity has already saved its state.
            dismissAllowingStateLoss();
        }
        if (v.getId() == ResourceHelper.getIdByName(getActivity(), "id", "tv_account")) {
            Intent intent = new Intent(getActivity(), WebActivity.class);
            // getArguments must have been set before show(). A missing key puts a null url extra
            // in the intent.
            intent.putExtra("url", getArguments().getString("accountUrl"));
            startActivity(intent);
        }
        if (v.getId() == ResourceHelper.getIdByName(getActivity(), "id", "tv_customer")) {
            Intent intent = new Intent(getActivity(), WebActivity.class);
            intent.putExtra("url", getArguments().getString("customerUrl"));
            startActivity(intent);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // super runs first so the fragment's own dismiss handling finishes before isShow changes
        // and the outside listener runs.
        super.onDismiss(dialog);
        isShow = false;
        if (mDismissListener != null) {
            mDismissListener.onDismiss(dialog);
        }
    }
}
