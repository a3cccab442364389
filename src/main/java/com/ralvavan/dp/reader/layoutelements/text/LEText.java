/*
 * Shows a layout element's HTML in a WebView that is built when the element starts and destroyed
 * when it unloads. On start, createWebView runs first, then applySettings, which reads the new
 * view, and then loadContent is posted to the handler. buildHtml fills the description's HTML
 * template with a viewport width, a body size in CSS pixels and the content text. A "setText"
 * action is run through an ActionExecutor that reports back to this element. The "text" value of
 * its first result row is then loaded through loadHtml.
 */
package com.ralvavan.dp.reader.layoutelements.text;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.ralvavan.dp.reader.engine.EngineResources;
import com.ralvavan.dp.reader.layoutelements.ActionExecutor;
import com.ralvavan.dp.reader.layoutelements.ActionResultListener;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementGestureHandler;
import com.ralvavan.dp.reader.layoutelements.webview.WebViewConfigurator;
import com.ralvavan.dp.reader.layoutelements.webview.WebViewTouch;
import com.ralvavan.dp.reader.model.Status;
import com.ralvavan.dp.reader.model.actions.AveGenAction;
import com.ralvavan.dp.reader.model.layoutelements.LETextDescription;
import com.ralvavan.utils.SafeHandler;

import java.util.List;
import java.util.Map;

@SuppressLint("NewApi")
public class LEText extends
        LayoutElement<LETextDescription> implements ActionResultListener<Map<String, String>> {

    protected boolean loaded = false;

    /**
     * Null until createWebView runs in onStart, and destroyWebView checks for null before using
     * it.
     */
    private WebViewTouch webView = null;

    /**
     * Created in the constructor so it exists before createWebView hands it to the web view
     * through setLayoutElementEventWellRef.
     */
    protected LETextGestureHandler eventWell;

    /**
     * Content loading and setText executors are posted here rather than run inside the calling
     * lifecycle or action method.
     */
    protected Handler handler;

    /**
     * Cached from the parent container each time buildHtml runs, so it always holds the last scale
     * used; 1 for an element with no container (in a popup).
     */
    private double screenScale = 1;

    public LEText(Context context) {
        super(context);
        eventWell = new LETextGestureHandler(this);
        handler = SafeHandler.getInstance().createHandler();

        initBackground();
    }

    public void initBackground() {
        setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Inflates the engine's web view layout, makes it fill this element, turns off zoom and adds
     * it as a child. Every method below that touches webView needs this to have run first.
     */
    public void createWebView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        webView = (WebViewTouch) inflater.inflate(
                EngineResources.layout.afdpreaderengine_webview,
                null);

        webView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));

        webView.setLayoutElementEventWellRef(eventWell);

        WebViewConfigurator.configure(webView);

        webView.getSettings().setSupportZoom(false);

        webView.setInitialScale(1);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel(); // Reject pages with invalid certificates
            }

            @Override
            public void onPageFinished(WebView webView, String url) {

                // Uses the element's own field, so the view shown is the one this element created.
                LEText.this.webView.setVisibility(VISIBLE);

                super.onPageFinished(webView, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                    String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        });

        webView.setWebChromeClient(new WebChromeClient());

        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        if (Build.VERSION.SDK_INT >= 11) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        addView(webView);
    }

    @Override
    public void onPreload() {
        // Nothing is fetched before start, so the element reports its content as loaded straight
        // away.
        setLoadContentState(Status.LoadState.Loaded);
    }

    @Override
    public void onLoad() {

    }

    @Override
    public void onStart() {
        // create the webView
        createWebView();
        // Must follow createWebView, because applySettings calls methods on webView.
        applySettings();

        // Posting defers loadContent until onStart has returned and the new web view has been
        // added.
        handler.post(new Runnable() {

            @Override
            public void run() {
                loadContent();
            }
        });
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onUnload() {
        // The web view is destroyed here and onStart builds a new one, so content is loaded again
        // on each start.
        destroyWebView();
    }

    @Override
    public void onDestroy() {

    }

    /**
     * Copies the description's user-interaction flag into the web view's gesture switch and
     * applies the description's background colour to the web view.
     */
    protected void applySettings() {
        // add some config for layout element text (user interaction, background
        // color
        // and transparency for example)

        // check if user interaction is enable (for scrolling for example)
        if (!_layoutElementDescription.isUserInteractionEnable())
        {
            webView.setGestureEnable(false);
        } else {
            webView.setGestureEnable(true);
        }

        if (Build.VERSION.SDK_INT >= 11) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // change the background color
        webView.setBackgroundColor(_layoutElementDescription.getBackgroundColor());
    }

    protected void loadContent() {
        // A null template would make buildHtml throw, so nothing is loaded and the web view stays
        // empty.
        if (_layoutElementDescription.getHTMLContentWithStyle() != null)
        {

            String fullHTML = buildHtml(_layoutElementDescription.getContentText());

            // Empty raw content removes the web view and gives the element itself the
            // description's background colour. loadHtml adds the view back later if needed.
            if (!TextUtils.isEmpty(_layoutElementDescription.getBrutContent())) {
                webView.loadDataWithBaseURL(
                        null,
                        fullHTML,
                        "text/html",
                        "UTF-8",
                        null);
            } else {
                removeView(webView);
                this.setBackgroundColor(_layoutElementDescription.getBackgroundColor());
            }
        }
    }

    /**
     * Stops loading, detaches the view and then destroys it. Any exception is printed and
     * swallowed so that unloading carries on.
     */
    protected void destroyWebView() {
        try {
            if (webView != null) {
                webView.stopLoading();

                removeView(webView);

                webView.destroy();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing while the element has no parent container (in a popup).
     */
    public void loadHtml(String contentText) {
        if (getLayoutContainerParent() != null) {
            // inject the given text into the HTML template
            String fullHTML = buildHtml(contentText);

            // The view may have been removed by loadContent when the raw content was empty.
            if (webView.getParent() == null) {
                addView(webView);
            }

            webView.loadDataWithBaseURL(null, fullHTML, "text/html", "UTF-8", null);
        }
    }

    /**
     * Turns element bounds into page CSS pixels by dividing by the parent scale and the screen-fit
     * scale, then truncating. For example, width 600 with parent scale 1.5 and screen scale 1
     * gives 400. Width 601 with scales 2 and 1 gives 300.5, which is cut to 300.
     */
    public String buildHtml(String contentText) {
        if (getLayoutContainerParent() != null) {
            screenScale = getLayoutContainerParent().getScreenFitScale();
        }
        int width = (int) (_bounds.size.width / _parentScale / screenScale);
        int height = (int) (_bounds.size.height / _parentScale / screenScale);

        // String.replace swaps every occurrence of each placeholder. The body margins are fixed at
        // 2px left, 0px top, 12px right and 2px bottom. A null contentText makes the last replace
        // throw NullPointerException.
        return _layoutElementDescription.getHTMLContentWithStyle()
                .replace("--afdpaddviewport--",
                        "<meta name=\"viewport\" content=\"width=" + width + "\" />")
                .replace("--afdpbodystyle--",
                        "width:" + width + "px;height:" + height
                                + "px;margin-left:2px;margin-top:0px;margin-right:12px;margin-bottom:2px;")
                .replace("--afdpbodytext--", contentText);
    }

    @Override
    public LayoutElementGestureHandler<?> getEventWellListener() {
        // The text gesture handler reaches the web view through setLayoutElementEventWellRef, not
        // through this method.
        return null;
    }

    @Override
    protected long onComputeMemorySize() {
        return 0;
    }

    @Override
    public void onGenAction(View view, AveGenAction action) {
        // Every generated action goes to runSetTextAction, which ignores every name except
        // "setText".
        runSetTextAction(action);
    }

    /**
     * Only "setText" actions are run; the executor is started on the handler and reports back to
     * onActionResult.
     */
    public void runSetTextAction(final AveGenAction actionDescription) {
        if (actionDescription.getActionName().equals("setText")) {
            Runnable runnable = new Runnable() {
                public void run() {
                    // Each action gets its own executor, with this element as the listener that
                    // receives its rows.
                    ActionExecutor executor = new ActionExecutor(actionDescription);
                    executor.setListener(LEText.this);
                    executor.execute();
                }
            };
            handler.post(runnable);
        }
    }

    @Override
    public void onActionResult(AveGenAction actionDescription, List<Map<String, String>> actionResult) {
        if (actionDescription.getActionName().equals("setText"))
        {
            // Only the first row is read. An empty list, an empty row or a missing or null "text"
            // value leaves the page unchanged.
            if (actionResult != null && actionResult.size() > 0)
            {
                Map<String, String> rowResult = actionResult.get(0);

                if (rowResult != null && rowResult.size() > 0 && rowResult.get("text") != null)
                {
                    String newHTML = rowResult.get("text");

                    loadHtml(newHTML);
                }
            }
        }
    }

}
