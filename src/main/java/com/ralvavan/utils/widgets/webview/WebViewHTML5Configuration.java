/*
 * Writes a fixed group of settings into the given WebView's WebSettings and keeps no state, so a
 * repeat call just writes the same values again.
 */
package com.ralvavan.utils.widgets.webview;

import android.os.Build;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * Turns on what HTML5 pages need in a WebView: JavaScript, DOM storage and the web database, media
 * that plays without a tap, and a viewport that fits the page to the view.
 */
public class WebViewHTML5Configuration {

    public static void applyHTML5Configuration(WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        // The media gesture setting only exists from API 17, so older systems keep their default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            settings.setMediaPlaybackRequiresUserGesture(false);
        }
        // A wide viewport lays the page out at its declared width, and overview mode then zooms
        // out until it fits the view.
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
    }
}
