/*
 * WebView that LEWebView uses to show its page. It sizes itself from the owner's bounds and sends
 * navigation through the owner's LEWebViewClient. It installs the logging chrome client only when
 * layout-event logging is enabled.
 */
package com.ralvavan.dp.reader.layoutelements.webview;

import android.content.Context;
import android.view.View;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

import com.ralvavan.dp.reader.engine.EngineSettings;

class ContentWebView extends LEWebView.CustomWebView
{
    final LEWebView owner;
    
    ContentWebView(LEWebView owner, Context context)
    {
        // CustomWebView is an inner class of LEWebView, so its constructor has to be called on the
        // owning instance.
        owner.super(context);
        this.owner = owner;
        

        setLayoutParams(new FrameLayout.LayoutParams((int)this.owner._bounds.size.width, (int)this.owner._bounds.size.height));
        setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        setPadding(0, 0, 0, 0);
        setFocusable(true);
        
        setWebViewClient(owner.new LEWebViewClient());
        if (EngineSettings.logLayoutEvents) {
        	setWebChromeClient(new ContentChromeClient(this));
        } else {
        	setWebChromeClient(new WebChromeClient());
        }
    }
}
