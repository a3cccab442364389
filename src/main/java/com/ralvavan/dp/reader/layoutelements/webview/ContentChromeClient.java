/*
 * Writes every console message from the page to Logcat under the LEWebView tag, with its source
 * and line, and logs JavaScript alerts before passing them on to the default handling.
 * ContentWebView installs it only while layout-event logging is on. The owner reference is kept
 * but is not read here.
 */
package com.ralvavan.dp.reader.layoutelements.webview;

import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * A simple custom WebChromeClient. The main goal will to redirect CONSOLE messages to the Logcat ({@link Log} class).
 * This behavior can be customized by overriding {@link #onConsoleMessage(ConsoleMessage)}.
 */
class ContentChromeClient extends WebChromeClient
{
    final ContentWebView owner;

    ContentChromeClient(ContentWebView owner)
    {
        this.owner = owner;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage)
    {
        Log.d("LEWebView", "Console message from " + consoleMessage.sourceId() + ":" + consoleMessage.lineNumber() + " : " + consoleMessage.message());
        // Returning true marks the console message as handled.
        return true;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result)
    {
        Log.d("LEWebView", "Webview alert from " + url + " " + message);
        return super.onJsAlert(view, url, message, result);
    }
}
