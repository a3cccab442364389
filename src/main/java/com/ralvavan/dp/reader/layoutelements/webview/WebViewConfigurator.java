/*
 * Applies one fixed set of settings to the given WebView in place; it must run before content
 * loads for the first page to get them.
 */
package com.ralvavan.dp.reader.layoutelements.webview;

import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * The settings the reader's plain web views share (text boxes, the full-screen link view): pages
 * run their scripts and keep their storage, fit the view's width, and show no zoom buttons.
 */
public class WebViewConfigurator {

    public static void configure(WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Together with the wide viewport, this zooms out so a page wider than the view fits.
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setDisplayZoomControls(false);
    }
}
