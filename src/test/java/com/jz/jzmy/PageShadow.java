/*
 * Robolectric shadow of WebView that adds each evaluateJavascript script to the static SCRIPTS
 * list before the normal shadow runs it. Tests that install it through @Config read that list to
 * see what the app sent the page.
 */
package com.jz.jzmy;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * Test shadow of WebView that keeps every script the app evaluates, in order.
 */
@Implements(WebView.class)
public class PageShadow extends ShadowWebView {
    public static final List<String> SCRIPTS = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        // Added before delegating, so a script is still listed if the delegated call throws.
        SCRIPTS.add(script);
        super.evaluateJavascript(script, callback);
    }
}
