/*
 * Shows a web link, passed in the intent extra named by EXTRA_WEB_LINK, in a WebView over a dim
 * translucent backdrop, and closes at once when no link is given. While the page loads only a
 * centred progress bar is attached; when the page matching _urlToLoad finishes, the bar is removed
 * and the web view layout is added. If loading takes over 10 seconds, or a link is followed, the
 * web view is shown with the bar moved to the top. PDF, DOC and PPT links over http, https or ftp
 * open through the Google Docs viewer.
 */
package com.ralvavan.dp.reader.layoutelements.webview;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.ralvavan.AFDebugTools.ReportableActivity;
import com.ralvavan.dp.reader.engine.EngineResources;
import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.SafeHandler;
import com.ralvavan.utils.widgets.OnAnimationEndListener;
import com.ralvavan.utils.widgets.RemoveableLinearLayout;

public class LEWebViewFullScreenActivity extends ReportableActivity implements OnAnimationEndListener {

    /**
     * Intent extra key read by onCreate.
     */
    public static String EXTRA_WEB_LINK = "WebLink";

    /**
     * Static, so every instance of this activity shares one handler; it runs the delayed
     * pageInitializer.
     */
    private static final Handler _handler = SafeHandler.getInstance().createHandler();

    private WebView _webView;
    private ProgressBar _progressBar;
    private String _url;
    private FrameLayout _rootLayout;
    private RemoveableLinearLayout _webViewLayoutAnim;

    /**
     * Address whose onPageFinished ends the loading state; it follows each link opened, while _url
     * keeps the first address.
     */
    private String _urlToLoad;
    /**
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _url = null;
        Bundle extra = getIntent().getExtras();
        if (extra != null) {
            _url = extra.getString(EXTRA_WEB_LINK);
            _urlToLoad = _url;
        }

        // Without a link there is nothing to show, so the activity finishes and buildUI never
        // runs.
        if (_url != null) {
            buildUI();
        } else {
            finish();
        }
    }

    protected void buildUI() {
        _rootLayout = new FrameLayout(this);
        _rootLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Alpha 96 of 255 gives a dim, see-through backdrop until the appear animation ends.
        _rootLayout.setBackgroundColor(Color.argb(96, 0, 0, 0));

        // Created here but not attached to _rootLayout; only showProgressPageLoading or
        // showWebView add it.
        _webViewLayoutAnim = new RemoveableLinearLayout(this);
        _webViewLayoutAnim.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        _webViewLayoutAnim.setOnAnimationEnd(this);

        _webView = new WebView(this);
        _webView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        WebViewConfigurator.configure(_webView);
        _webView.getSettings().setBuiltInZoomControls(true);
        _webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                // Compared without case; a finish for any other URL is ignored and the loading
                // state stays.
                if (_urlToLoad.equalsIgnoreCase(url)) {
                    // The page arrived in time, so the 10-second fallback is cancelled.
                    _handler.removeCallbacks(pageInitializer);
                    showWebView();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every navigation stays in this WebView; the view is shown with the bar at the
                // top, and _urlToLoad moves to the new address so that page's finish removes the
                // bar.
                showProgressPageLoading();
                _urlToLoad = url;
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Pages with certificate errors are not loaded.
                handler.cancel();
            }

        });
        _webView.setWebChromeClient(new WebChromeClient());
        _webViewLayoutAnim.addView(_webView);

        _progressBar = new ProgressBar(this);
        _progressBar.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        _progressBar.setBackgroundResource(EngineResources.DrawableIds.afdpreaderengine_background_waiting);
        // 8 dp of padding around the bar, converted to pixels for this screen.
        int padding = Pixels.convertDipsToPixels(this, 8);
        _progressBar.setPadding(padding , padding , padding , padding );

        _progressBar.setIndeterminate(true);
        _rootLayout.addView(_progressBar);

        setContentView(_rootLayout);

        // If the URL points to a PDF,DOC or a PPT file, the Google Viewer is loaded.
        if ((_url.endsWith(".pdf") || _url.endsWith(".doc") || _url.endsWith(".ppt"))
                && (_url.startsWith("http://") || _url.startsWith("https://") || _url.startsWith("ftp://"))) {
            // The suffix test is case sensitive, so a link ending in .PDF loads directly;
            // _urlToLoad is updated so the viewer page is the finish awaited.
            _url = "https://docs.google.com/viewer?embedded=true&url=" + _url;
            _urlToLoad = _url;
        }
        _webView.loadUrl(_url);

        // Removing first keeps at most one pending fallback for this runnable.
        _handler.removeCallbacks(pageInitializer);
        _handler.postDelayed(pageInitializer, 10000);
    }

    /**
     * Runs when no matching finish came within 10 seconds: the partly loaded page is shown with
     * the bar still spinning at the top.
     */
    Runnable pageInitializer = new Runnable() {

        @Override
        public void run() {
                showProgressPageLoading();
        }
    };

    public void showProgressPageLoading() {
        int padding = Pixels.convertDipsToPixels(this, 8);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL);
        // A negative top margin equal to the padding pulls the bar up so its top padding sits
        // beyond the top edge.
        params.setMargins(0, -padding, 0, 0);

        _progressBar.setLayoutParams(params);
        _progressBar.setPadding(padding, padding, padding, padding);

        // Index 0 puts the web view layout beneath every other child.
        if (_webViewLayoutAnim.getParent() == null) {
            _rootLayout.addView(_webViewLayoutAnim, 0);
        }

        if (_progressBar.getParent() == null) {
            // Added as the last child so it draws above the web view.
            _rootLayout.addView(_progressBar, _rootLayout.getChildCount());
        }
    }

    public void showWebView() {
        // The bar may already be detached here, as after the fallback it is still attached but
        // after an earlier finish it is not.
        _rootLayout.removeView(_progressBar);

        if (_webViewLayoutAnim.getParent() == null) {
            _rootLayout.addView(_webViewLayoutAnim);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Replaces the exit animation with a fade-out.
        overridePendingTransition(0, android.R.anim.fade_out);
    }

    /**
     * @see com.ralvavan.utils.widgets.OnAnimationEndListener#onFinishedAppear(android.view.View)
     */
    @Override
    public void onFinishedAppear(View arg0) {
        // Once the web view layout has finished appearing, the dim backdrop becomes opaque white.
        _rootLayout.setBackgroundColor(Color.WHITE);
    }

    /**
     * @see com.ralvavan.utils.widgets.OnAnimationEndListener#onFinishedDisappear(android.view.View)
     */
    @Override
    public void onFinishedDisappear(View arg0) {
    }

    @Override
    protected void onPause() {
        pauseWebView();
        super.onPause();
    }

    @Override
    protected void onResume() {
        resumeWebView();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // _webView is null when onCreate finished for lack of a link; otherwise the client is
        // cleared and loading stopped before the view is detached and destroyed.
        if (_webView != null) {
            _webView.setWebViewClient(null);
            _webView.stopLoading();
            _webViewLayoutAnim.removeView(_webView);
            _webView.destroy();
        }
        super.onDestroy();
    }

    @SuppressLint("NewApi")
    private void pauseWebView() {
        // Runs only above Honeycomb, that is from API level 12 on.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            _webView.onPause();
        }
    }

    @SuppressLint("NewApi")
    private void resumeWebView() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            _webView.onResume();
        }
    }
}
