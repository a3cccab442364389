/*
 * Builds a full-size frame that at first shows only a centred progress spinner while a WebView is
 * prepared but not attached. The WebView's client replaces the spinner with the WebView the first
 * time a page finishes, fails to load or meets an SSL error. It also keeps all link navigation
 * inside the same view. Callers load pages through loadUrl and reach the WebView through
 * getWebView for history navigation.
 */
package com.ralvavan.dp.template.kiosk.component.webview;

import android.content.Context;
import android.net.http.SslError;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.ralvavan.utils.widgets.webview.WebViewHTML5Configuration;

import net.grupovox.cbo.R;

/**
 * Website Layout (Web View)
 *
 */
public class WebViewLayout extends FrameLayout{

    private WebView webView;

    public WebViewLayout(Context context) {
        super(context);

        initViews();
    }

    protected void initViews(){
        // The weight of 1 only takes effect when the parent is a LinearLayout.
        this.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1));

        ProgressBar progressBar = new ProgressBar(getContext());
        progressBar.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        progressBar.setBackgroundResource(R.drawable.library_text_background);
        addView(progressBar);

        // Not added as a child here; only showWebView attaches it.
        webView = new WebView(getContext());
        webView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1));

        WebViewHTML5Configuration.applyHTML5Configuration(webView);

        webView.getSettings().setBuiltInZoomControls(true);

        // Handle Internet connection errors
        webView.setWebViewClient(new WebViewClient() {
            // Per-client flag, so the swap happens once and later page loads or errors leave the
            // children alone.
            private boolean webViewShown = false;

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Load every URL inside this WebView
                view.loadUrl(url);
                // Returning true marks the URL as handled, since it was just loaded into this same
                // view.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                showWebViewOnce();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                showWebViewOnce();
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Refuse certificates that are not trusted
                showWebViewOnce();
                // Cancel aborts the load, and the view is still revealed so the spinner does not
                // stay up forever.
                handler.cancel();
            }

            public void showWebViewOnce() {
                if (!webViewShown) {
                    showWebView();
                    webViewShown = true;
                }
            }
        });

        webView.setWebChromeClient(new WebChromeClient());

    }

    /**
     * Retrieve the WebView
     * @return
     */
    public WebView getWebView(){
        return webView;
    }

    /**
     * Load an URL
     * @param url
     */
    public void loadUrl(String url){
        webView.loadUrl(url);
    }

    private void showWebView() {
        // Removes the progress bar, leaving the WebView as the only child.
        this.removeAllViews();
        this.addView(webView);
    }
}
