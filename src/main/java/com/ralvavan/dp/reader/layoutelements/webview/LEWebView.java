/*
 * Layout element that shows an HTML page (a local file, a folder's index.html or a URL) in a
 * WebView, with a still image that can cover the page while it loads, rescales or fails. Lifecycle
 * calls drive it: onPreload configures the view, onLoad or onPreload starts the load, and onStart
 * or setContentLoaded fades from the image to the live page. Page script talks back through
 * registered JavaScript bridges for actions, dictionary values, AFDP readiness, scroll data and
 * per-issue storage. Touches that the page's scrollable zones should not take are replayed as a
 * down event to the enclosing event well layout.
 */
package com.ralvavan.dp.reader.layoutelements.webview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.ralvavan.dp.reader.engine.EngineSettings;
import com.ralvavan.dp.reader.engine.EventWellLayout;
import com.ralvavan.dp.reader.engine.HighscoreDialog;
import com.ralvavan.dp.reader.layoutelements.ActionResultListener;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementGestureHandler;
import com.ralvavan.dp.reader.layoutelements.draw.LEDraw;
import com.ralvavan.dp.reader.layoutelements.webview.server.WebViewServer;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.Constants.FileSourceType;
import com.ralvavan.dp.reader.model.FileSource;
import com.ralvavan.dp.reader.model.IssueData;
import com.ralvavan.dp.reader.model.ReaderSettings;
import com.ralvavan.dp.reader.model.Status.LoadState;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.actions.AveGenAction;
import com.ralvavan.dp.reader.model.layoutelements.LEWebViewDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEWebViewDescription.ScrollableZone;
import com.ralvavan.dp.reader.model.layoutelements.LEWebViewDescription.ScrollableZone.Dir;
import com.ralvavan.dp.reader.model.layoutelements.quizz.QuizzConnectionData;
import com.ralvavan.utils.CanvasUtils;
import com.ralvavan.utils.SafeHandler;
import com.ralvavan.utils.ViewUtils;
import com.ralvavan.utils.web.server.NanoHTTPD;
import com.github.jiboo.dwiinaar.bitmapmanager.AsyncImageView;
import com.github.jiboo.dwiinaar.bitmapmanager.BitmapPool;
import com.google.gson.Gson;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Implements the fade-animation, highscore-dialog and action-result callbacks, so this one object
 * reacts to the animation ending, the score dialog closing and generic actions.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class LEWebView extends LayoutElement<LEWebViewDescription> implements Animation.AnimationListener, HighscoreDialog.DismissListener, ActionResultListener<AveActionDescription>
{
    /**
     * Created in a runnable posted by the constructor, so it stays null until the handler runs;
     * setBounds and the activity pause/resume hooks check for that.
     */
    protected ContentWebView                                           webView;
    protected ProgressBar                                              loadingBar;
    /**
     * Shows either the description's alternate image file or the snapshot bitmap taken from the
     * page.
     */
    protected AsyncImageView                                           alternateImage;
    /**
     * Pooled bitmap, obtained only when there is no alternate image. showPreview redraws the page
     * into it, and onDestroy returns it to the pool.
     */
    protected Bitmap                                                   snapshot               = null;
    /**
     * Set once the page has answered the AFDP probe. setVisibility passes visibility to the page
     * only after that.
     */
    private boolean                                                    afdpReady              = false;
    /**
     * Last visibility sent to the page, so notifyVisibleIfChanged can skip repeated values.
     */
    private boolean                                                    jsVisible              = false;
    /**
     * Latest web view scale from onScaleChanged. Zone math divides it by initialScale; for
     * example, a first scale of 2.0 and a current scale of 3.0 give a relative zoom of 1.5.
     */
    protected float                                                    currentScale           = 1.0f;
    /**
     * Stays -1 until the first onScaleChanged call, then keeps that first scale for good.
     */
    protected float                                                    initialScale           = -1.0f;
    /**
     * Set when loadContent runs before the element has a size. onLayout retries the load once
     * width and height are both positive.
     */
    protected boolean                                                  pendingLoad            = false;
    protected boolean                                                  hasAlternateImage      = false;
    /**
     * True after readyToDisplay, or after a page without AFDP. It gates touch handling, zone
     * lookup and removal of the preview.
     */
    protected boolean                                                  contentLoaded          = false;
    /**
     * True from the end of onStart until onPause.
     */
    protected boolean                                                  resumed                = false;
    /**
     * Set by every invalidate of the web view. showPreview takes a new snapshot only when this is
     * set, then clears it.
     */
    protected boolean                                                  needsRedraw            = false;
    
    /**
     * Direction picked for the current gesture. It is reset to null on each ACTION_DOWN, worked
     * out at the first qualifying move, and then reused until the next down.
     */
    protected ScrollableZone.Dir                                       activeDirection        = null;
    /**
     * Scroll data of nested-zone parents, keyed by element id. It is cleared on every ACTION_DOWN
     * so each gesture reads fresh scroll positions.
     */
    protected final Map<String, ScrollInfo>                            scrollInfoCache        = new HashMap<String, ScrollInfo>();
    
    /**
     * Bridge that receives results from the injected page functions. Its callbacks release
     * scrollLock.
     */
    protected final TouchHookInterface                                 touchHooks             = new TouchHookInterface();
    protected final LEDraw.BooleanLock                                 scrollLock             = new LEDraw.BooleanLock(false);
    
    protected LEWebViewGestureHandler                                  gestureHandler;
    /**
     * Static, so a single local server is shared by all instances; configureQuizz creates it at
     * most once.
     */
    protected static WebViewServer                                     server;
    protected Handler                                                  handler                ;
    
    @SuppressLint("UseSparseArrays")
    protected Map<Integer, DictRequestListener>  dictListeners = new HashMap<>();
    /**
     * Next request id. It is read and incremented under the dictListeners lock, so each request
     * gets its own id.
     */
    protected Integer                                                  dictRequestId          = 0;
    /**
     * Fade-in from transparent to opaque over 375 ms. The element is its listener, and
     * onAnimationEnd clears the web view's animation.
     */
    protected AlphaAnimation                                           fadeAnimation          = new AlphaAnimation(0.0f, 1.0f) {
                                                                                                  {
                                                                                                      setDuration(375);
                                                                                                      setInterpolator(new AccelerateInterpolator());
                                                                                                      setFillBefore(true);
                                                                                                      setFillEnabled(true);
                                                                                                  }
                                                                                              };

    /**
     * The child views are built in a posted runnable. Work that onPreload and onLoad post later to
     * the same handler therefore runs after createViews.
     */
    public LEWebView(final Context context){
        super(context);
        fadeAnimation.setAnimationListener(this);
        gestureHandler = new LEWebViewGestureHandler(this);
        handler = SafeHandler.getInstance().createHandler();
        handler.post(new Runnable() {
            @Override
            public void run()
            {
                createViews();
            }
        });
    }
    
    /**
     * Child order sets drawing order: the page is at the bottom, the image above it, and the
     * progress bar on top. The image's first visibility follows hasAlternateImage at the moment
     * this runs.
     */
    public void createViews() {
        addView(webView = new ContentWebView(this, getContext()));
        addView(alternateImage = new AsyncImageView(getContext()){{
            setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            setVisibility(hasAlternateImage ? View.VISIBLE : View.GONE);
            setScaleType(ImageView.ScaleType.FIT_XY);
        }});
        addView(loadingBar = new ProgressBar(getContext()) {{
            setIndeterminate(true);
            setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            setVisibility(View.VISIBLE);
        }});
    }
    
    /**
     * Applies the description's settings and registers the bridge names that page script calls. It
     * runs before loadContent in onPreload, so the bridges exist when the page loads.
     */
    @SuppressLint("NewApi")
    public void configureWebView() {
        // The web view takes input only if the description allows interaction and gestures are not
        // blocked.
        webView.setEnabled(_layoutElementDescription.isUserInteractionEnable() && !isBlockGesture());
        webView.getSettings().setSupportZoom(_layoutElementDescription.canScale());
        webView.getSettings().setBuiltInZoomControls(_layoutElementDescription.canScale());
        webView.setBackgroundColor(!_layoutElementDescription.isBackgroundTransparent() ? _layoutElementDescription.getBackgroundColor() : Color.TRANSPARENT);
        webView.setHorizontalScrollBarEnabled(_layoutElementDescription.canScroll());
        webView.setVerticalScrollBarEnabled(_layoutElementDescription.canScroll());
        webView.addJavascriptInterface(new WebViewJavascriptInterface(), "WebViewJsInterface");
        webView.addJavascriptInterface(new WebViewOptionsJavascriptInterface(), "WebViewOptionsInterface");
        webView.addJavascriptInterface(touchHooks, "AFAndroidTouchHooks");
        ReaderSettings readerSettings = _layoutElementDescription.getReaderSettings();
        // Each link in the chain is null-checked. A missing reader settings or issue data object
        // gives a null issue id, and then no storage bridge is added.
        IssueData issueData = readerSettings != null ? readerSettings.getIssueData() : null;
        String issueId = issueData != null ? issueData.getIssueId() : null;
        if(issueId != null)
            webView.addJavascriptInterface(new LocalStorageInterface(getContext(), issueId), "AFAndroidLocalStorage");
        else
            Log.d("LEWebView", "" + this + ": Can't init storage because can't acces readerSettings.");
    }
    /**
     * Loads only once the element has a size; otherwise it sets pendingLoad so that onLayout
     * retries. It resets contentLoaded, so the page has to signal readiness again.
     */
    @SuppressLint("NewApi")
	public void loadContent() {
        if(getWidth() > 0 && getHeight() > 0) {
            contentLoaded = false;
            
            FileSource fileSource = _layoutElementDescription.getFileSource();
            // Runs first so that a folder source becomes its index.html path before configureQuizz
            // checks for index.html. Both calls change fileSource in place.
            resolveIndexFile(fileSource);
            configureQuizz(fileSource);
            
            String url = fileSource.getAbsoluteFilePath();
            
            if(fileSource.getType() == FileSourceType.File || fileSource.getType() == FileSourceType.Folder)
                url = "file://" + url;
            // Remote PDF, DOC and PPT URLs are opened through the embedded online document viewer
            // instead of directly.
            if((url.endsWith(".pdf") || url.endsWith(".doc") || url.endsWith(".ppt")) && fileSource.getType() == FileSourceType.URL)
                url = "https://docs.google.com/viewer?embedded=true&url=" + url;
            
            webView.loadUrl(url);
            // The bar stays visible until onPageFinished hides it.
            loadingBar.setVisibility(View.VISIBLE);
        }
        else {
            pendingLoad = true;
        }
    }
    
    /**
     * The web view is resized only on the main thread. Before createViews has run, webView is
     * null, and ContentWebView reads the bounds itself when it is built.
     */
    @Override
    public void setBounds(final Constants.Rect bounds)
    {
        super.setBounds(bounds);
        
        if(webView != null && Looper.myLooper() == Looper.getMainLooper())
            webView.setLayoutParams(new FrameLayout.LayoutParams((int)_bounds.size.width, (int)_bounds.size.height));
    }
    
    /**
     * Once the page is loaded, a scale change shows the still image at once, pauses the page, and
     * schedules the reveal for 1 s later. Removing any pending reveal first means a burst of scale
     * changes reveals the page only once, 1 s after the last one.
     */
    @Override
    public void setFactorScale(double factorScale)
    {
        if(contentLoaded) {
            handler.removeCallbacks(showRunnable);
            showPreview(false);
            webView.onPause();
            handler.postDelayed(showRunnable, 1000);
        }
        super.setFactorScale(factorScale);
    }
    
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
        // pendingLoad is cleared after the load, so a deferred load runs once per request.
        if(pendingLoad && right - left > 0 && bottom - top > 0) {
            loadContent();
            pendingLoad = false;
        }
    }
    
    @Override
    public void onPreload() {
        // The alternate image is used only if it is enabled and the whole chain of description,
        // file source and path is non-null.
        hasAlternateImage = _layoutElementDescription.isAlternativeImageEnabled() &&
                            _layoutElementDescription.getAlternateImageDescription() != null && 
                            _layoutElementDescription.getAlternateImageDescription().getFileSource() != null &&
                            _layoutElementDescription.getAlternateImageDescription().getFileSource().getAbsoluteFilePath() != null;
        
        // Without an alternate image, a pooled 512x512 bitmap is reserved to hold snapshots of the
        // page.
        if(!hasAlternateImage) {
            snapshot = BitmapPool.getInstance().obtain(512,512, Bitmap.Config.ARGB_8888);
        }
        
        // Posted so that it runs after createViews, when alternateImage and webView exist.
        handler.post(new Runnable() {
            @Override
            public void run()
            {
                if(hasAlternateImage)
                    alternateImage.setImageFile(new File(_layoutElementDescription.getAlternateImageDescription().getFileSource().getAbsoluteFilePath()));
                
                configureWebView();
                // Preloaded elements start loading now; the others wait for onLoad.
                if(_layoutElementDescription.hasRequestedPreload())
                    loadContent();
            }
        });
    }
    
    @Override
    public void onLoad()
    {
        // Preloaded elements were already loaded in onPreload, so only the others load here.
        if(!_layoutElementDescription.hasRequestedPreload())
        {
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    loadContent();
                }
            });
        }
    }
    
    @Override
    public void onStart()
    {
        // Handles a page that finished loading before the element started, which is the preload
        // case.
        if(contentLoaded) {
            setLoadContentState(LoadState.Loaded);
            notifyVisible(getVisibility() == View.VISIBLE);
            
            if(alternateImage.getVisibility() == View.VISIBLE) {
                // resumed is still false here unless onStart ran again without onPause. So for a
                // preloaded element the test is false and the image is removed at once; other
                // elements fade it out.
                hidePreview(!_layoutElementDescription.hasRequestedPreload() || resumed);
            }
        }
        // Set after the checks above, so they see the state from before this start.
        resumed = true;
    }
    
    @Override
    public void onPause()
    {
        resumed = false;
    }

    @Override
    public void onUnload()
    {
        // Cancels any pending reveal from setFactorScale so it cannot show a page that is being
        // unloaded.
        handler.removeCallbacks(showRunnable);
        
        notifyVisibleIfChanged(false);

        // A preloaded element reloads its page so it is ready for the next start. Others load a
        // blank page.
        if(_layoutElementDescription.hasRequestedPreload())
            loadContent();
        else
            webView.loadUrl("about:blank");
        
        setContentLoaded(false);
        setLoadContentState(LoadState.None);
    }

    /**
     * Returns the snapshot to the pool after the views are gone.
     */
    @Override
    public void onDestroy()
    {
        removeAllViews();
        webView.destroy();
        alternateImage.setImageDrawable(null);
        
        if(snapshot != null)
            BitmapPool.getInstance().release(snapshot);
    }
    
    @Override
    public void onActivityPause() {
        super.onActivityPause();
        // The web view is paused and resumed with the activity. The null check covers calls made
        // before createViews has run.
        if(webView != null)
            webView.onPause();
    }
    
    @Override
    public void onActivityResume() {
        super.onActivityResume();
        if(webView != null)
            webView.onResume();
    }
    
    /**
     * Restores the page's size and makes it visible at almost zero opacity, so it can lay out and
     * draw without showing. After 100 ms, hidePreview fades out the image, sets the page back to
     * full opacity, and the page resumes.
     */
    private Runnable showRunnable = new Runnable() {
        @Override
        public void run()
        {
            if(webView != null) {
                webView.setLayoutParams(new FrameLayout.LayoutParams((int)_bounds.size.width, (int)_bounds.size.height));
                webView.requestLayout();
                webView.setVisibility(View.VISIBLE);
                webView.setAlpha(0.01f);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run()
                    {
                        hidePreview(true);
                        webView.onResume();
                    }
                }, 100);
            }
        }
    };
    
    
    /**
     * Acts when the image is hidden or still animating. Both views are first made fully opaque and
     * visible; the page is set to INVISIBLE only at the end, so it keeps its layout.
     */
    void showPreview(boolean animated) {
        if(alternateImage.getVisibility() != View.VISIBLE || alternateImage.getAnimation() != null) {
            alternateImage.setAlpha(1.0f);
            webView.setAlpha(1.0f);
            alternateImage.setVisibility(View.VISIBLE);
            webView.setVisibility(View.VISIBLE);
            // Without an alternate image, the snapshot is taken again only if the page has been
            // loaded and has redrawn since the last capture. An unchanged page reuses the old
            // bitmap.
            if(!hasAlternateImage && contentLoaded && needsRedraw)
            {
                alternateImage.setImageBitmap(snapshot = getSelfBitmap(snapshot));
                if(EngineSettings.logLayoutEvents) {
                    alternateImage.getDrawable().setColorFilter(0x9900FFFF, PorterDuff.Mode.SRC_ATOP);
                }
                needsRedraw = false;
            }
            else if(hasAlternateImage) {
            }
            // Animated: the image fades in over 250 ms, and only then is the page hidden, so
            // nothing blinks in between.
            if(animated) {
                alternateImage.clearAnimation();
                alternateImage.setAlpha(0.0f);
                alternateImage.animate().alpha(1.0f)
                .setDuration(250)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        alternateImage.setVisibility(View.VISIBLE);
                        webView.setVisibility(View.INVISIBLE);
                    }
                });
            }
            else {
                alternateImage.setVisibility(View.VISIBLE);
                webView.setVisibility(View.INVISIBLE);
            }
        }
    }
    
    /**
     * Does nothing until the content has loaded, so the image stays over a page that is not ready.
     * Animated: the image fades out over 250 ms and is then set to GONE.
     */
    void hidePreview(boolean animated) {
        if(contentLoaded) {
            alternateImage.setAlpha(1.0f);
            webView.setAlpha(1.0f);
            alternateImage.setVisibility(View.VISIBLE);
            webView.setVisibility(View.VISIBLE);
            if(animated) {
                alternateImage.clearAnimation();
                alternateImage.animate().alpha(0.0f)
                    .setDuration(250)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation)
                        {
                            alternateImage.setVisibility(View.GONE);
                        }
                    });
            }
            else {
                alternateImage.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
            }
        }
    }
    
    /**
     * Records the flag. When it is true, the page is shown now unless the element was preloaded
     * and has not started yet. Example: preloaded and not resumed gives false or false, so nothing
     * happens and onStart does the reveal later.
     */
    public void setContentLoaded(boolean contentLoaded)
    {
        this.contentLoaded = contentLoaded;
        if(contentLoaded && (!_layoutElementDescription.hasRequestedPreload() || resumed)) {
            webView.setVisibility(View.VISIBLE);
            // The page is told it is visible only if the element has started and is itself
            // visible.
            notifyVisibleIfChanged(resumed && getVisibility() == View.VISIBLE);
            setLoadContentState(LoadState.Loaded);
            hidePreview(!_layoutElementDescription.hasRequestedPreload() || resumed);
        }
    }

    /**
     * Reserves two extra debug text lines. dispatchDraw fills them, starting from the parent's
     * offset.
     */
    @Override
    protected int getDebugTextOffset()
    {
        return super.getDebugTextOffset() + _debugTextSize * 2;
    }

    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        super.dispatchDraw(canvas);
        // In test mode, draws the scroll and scale flags and the zone count on top of the
        // children.
        if(EngineSettings.testMode) {
            int offset = super.getDebugTextOffset();
            _debugPaint.setColor(getDebugTextColor());
            CanvasUtils.debugText(canvas, "canScroll: "+_layoutElementDescription.canScroll()+", canScale: "+_layoutElementDescription.canScale(), 0, offset, _debugPaint);
            CanvasUtils.debugText(canvas, "Zones: "+_layoutElementDescription.getScrollableZones().size(), 0, offset+_debugTextSize, _debugPaint);
       }
    }
    
    @Override
    public LayoutElementGestureHandler<?> getEventWellListener()
    {
        return gestureHandler;
    }
    
    /**
     * A fixed 1 MiB estimate, whatever the page holds.
     */
    @Override
    protected long onComputeMemorySize()
    {
        return 1048576;
    }
    
    /**
     * Only a directory path is changed. A path that is already resolved is a file, so calling this
     * again does nothing.
     */
    private void resolveIndexFile(FileSource fileSource)
    {
        // Resolve file source
        if(new File(fileSource.getAbsoluteFilePath()).isDirectory()) {
            this.fileSourceFromFolder(fileSource);
        }
    }
    
    /**
     * Applies only to the quiz type whose path names an existing index.html. The connection
     * parameters are appended to the path in place. The shared server starts the first time a
     * controller listener is available.
     */
    private void configureQuizz(final FileSource fileSource)
    {
        String filePath = fileSource.getAbsoluteFilePath();
    
        if("com.ralvavan.quizz2".equals(_layoutElementDescription.getTypeID()) && filePath.contains("index.html") && new File(filePath).exists()) {
    
            final QuizzConnectionData quizzConnectionData = getLayoutElementDescription().getReaderSettings().getQuizzConnectionData();
            fileSource.setAbsoluteFilePath(filePath + quizzConnectionData.getQuizzConnectionParams());
        
            if(server == null && getLayoutElementDescription().getReaderSettings().getWebServerControllerListener() != null) {
                server = new WebViewServer(getContext());
                server.setControllerListener(getLayoutElementDescription().getReaderSettings().getWebServerControllerListener());
                server.setEndPoint(quizzConnectionData.getEndPoint());
                server.setUserName(quizzConnectionData.getUserName());
                server.setPassword(quizzConnectionData.getPassword());
                NanoHTTPD.ServerRunner.run(server);
            }
        }
    }
    
    /**
     * Search in folder a index html file before changing fileSource to the file
     */
    private void fileSourceFromFolder(FileSource fileSource) {
        String filePath = fileSource.getAbsoluteFilePath();
        String filePathRelative = fileSource.getRelativePath();
        
        // Both paths get a trailing slash before the name is added; for example "/a/quiz" becomes
        // "/a/quiz/index.html".
        if(!filePath.endsWith("/")) {
            filePath += "/";
        }
        if(!filePathRelative.endsWith("/")) {
            filePathRelative+= "/";
        }
        
        // index.html is the only name tried. If it is missing, fileSource is left unchanged and
        // the folder path itself is loaded.
        String[] extentionsFound = new String[] {"index.html"};
        for (String extention : extentionsFound) {
            if (new File(filePath + extention).exists()) {
                filePath += extention;
                filePathRelative+=extention;
                fileSource.setRelativePath(filePathRelative);
                fileSource.setAbsoluteFilePath(filePath);
            }
        }
    }
    
    /**
     * Inner class, so it updates this element's scale, loading bar and readiness.
     */
    public class LEWebViewClient extends WebViewClient
    {
        /**
         * Always returns true, so the web view never navigates by itself. "http" also matches
         * https, and those URLs are loaded into the same view. tel: opens the dialer. Any other
         * scheme does nothing.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView myWebView, String url)
        {

            if (url.startsWith("http")) {
                myWebView.loadUrl(url);
            } else if (url.startsWith("tel:")) {
                myWebView.getContext().startActivity(
                        new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
            }

            return true;
        }
        
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError e)
        {
            // Any certificate error cancels the request; the error is logged only when logging is
            // on.
            if (EngineSettings.logLayoutEvents) {
                Log.d("LEWebView", "SSL Error: " + e.toString());
            }
            handler.cancel();
        }
        
        @Override
        public void onScaleChanged(WebView view, float oldScale, float newScale)
        {
            super.onScaleChanged(view, oldScale, newScale);
            // The first scale change fixes initialScale. invalidate then sets needsRedraw and
            // repaints the debug zones.
            if(initialScale == -1.0f) initialScale = newScale;
            currentScale = newScale;
            webView.invalidate();
        }
        
        @Override
        public void onPageFinished(WebView view, String url)
        {
            // Order matters: the subclass hook runs, then the scroll helpers are defined before
            // anything asks for scroll data, then the probe reports AFDP readiness.
            super.onPageFinished(view, url);

            onPageLoaded(view, url);
            injectScrollTestScript();
            loadingBar.setVisibility(View.GONE);
            // The page counts as compliant only if window.afdp has an AFDPProtocolCompliant
            // function that returns 1. Otherwise hasAFDP(false) marks the content loaded at once.
            // A compliant page has to send readyToDisplay itself.
            ViewUtils.evaluateJavascript(webView, "if(window.hasOwnProperty('afdp') && typeof afdp.AFDPProtocolCompliant === 'function' && afdp.AFDPProtocolCompliant() == 1) WebViewJsInterface.hasAFDP(true); else WebViewJsInterface.hasAFDP(false);");
            // Queries the scroll data of the first nested zone's parent right after load.
            for(ScrollableZone zone : _layoutElementDescription.getScrollableZones()) {
                if(!TextUtils.isEmpty(zone.parentId)) {
                    scrollInfoFor(zone.parentId);
                    break;
                }
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            super.onReceivedError(view, errorCode, description, failingUrl);
            Log.d("LEWebView", "onReceivedError " + description);
            
            // A load error brings back the alternate image with a fade. Elements that have only a
            // snapshot keep showing the page.
            if(hasAlternateImage) showPreview(true);
        }
    }

    /**
     * Hook for subclasses, called when each page finishes loading.
     */
    protected void onPageLoaded(WebView view, String url)
    {
    }
    
    
    /**
     * Inner class, so its touch and draw code reads the element's description, scale and load
     * state directly.
     */
    public class CustomWebView extends WebView {
        /**
         * downPoint is in view coordinates, and rawDownPoint is in screen coordinates, which
         * forwardTouch uses to replay the down event.
         */
        protected PointF downPoint = new PointF(), lastPoint = new PointF(), rawDownPoint = new PointF();
        protected Paint debugPaint = new Paint();

        public CustomWebView(Context context)
        {
            super(context);
            // Remote content debugging is turned on only when layout-event logging is on.
            if (EngineSettings.logLayoutEvents && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                setWebContentsDebuggingEnabled(true);
            }
            getSettings().setJavaScriptEnabled(true);
            getSettings().setAllowFileAccess(true);
            getSettings().setSaveFormData(true);
            getSettings().setAllowContentAccess(true);
            getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            if (Build.VERSION.SDK_INT >= 16) {
                // File pages may read other file URLs but not content from arbitrary origins.
                getSettings().setAllowFileAccessFromFileURLs(true);
                getSettings().setAllowUniversalAccessFromFileURLs(false);
            }
            getSettings().setDisplayZoomControls(false);
            getSettings().setLoadWithOverviewMode(true);
            getSettings().setUseWideViewPort(true);
            getSettings().setSupportZoom(false);
            getSettings().setAppCacheEnabled(true);
            getSettings().setDomStorageEnabled(true);
            getSettings().setGeolocationEnabled(true);
            getSettings().setDatabaseEnabled(true);
        }
        
        /**
         * Linear search by elementId. The first match wins on duplicates, and null means no zone
         * has that id.
         */
        ScrollableZone findZone(String id) {
            for(ScrollableZone zone : _layoutElementDescription.getScrollableZones()) {
                if(zone.elementId.equals(id)) return zone;
            }
            return null;
        }
        
        /**
         * Maps a touch to a zone direction. It first tries nested zones (those with a parentId),
         * then top-level ones, and returns NONE if nothing matches or the page is not loaded. All
         * tests use strict inequalities, so zone edges do not count.
         */
        Dir directionAt(float x, float y) {
            if(!contentLoaded) return Dir.NONE;
            
            float absoluteScale = currentScale / initialScale;
            
            // Touch as a fraction of the page: (x + scroll) / (size * relative zoom). For example,
            // width 1000, zoom 2, x 300 and scrollX 700 give 1000/2000 = 0.5.
            float usableX = (x + getScrollX()) / (webView.getWidth() * absoluteScale),
                  usableY = (y + getScrollY()) / (webView.getHeight() * absoluteScale);
            
            for(ScrollableZone zone : _layoutElementDescription.getScrollableZones()) {
                if(TextUtils.isEmpty(zone.parentId)) continue;
                
                ScrollableZone parentZone = findZone(zone.parentId);
                // A nested zone is considered only if the touch falls inside its parent zone.
                if(parentZone == null || ! (usableX > parentZone.x1 && usableX < parentZone.x2 && usableY > parentZone.y1 && usableY < parentZone.y2)) continue;
                
                ScrollInfo scrollInfo = scrollInfoFor(zone.parentId);
                // Asks once more if no data came back or the data is for another element; the zone
                // is skipped if the second answer fails too.
                if(scrollInfo == null || !zone.parentId.equals(scrollInfo.id)) {
                    scrollInfo = scrollInfoFor(zone.parentId);
                    if(scrollInfo == null || !zone.parentId.equals(scrollInfo.id)) continue;
                }
                
                // Top-left corner of the parent zone, in view pixels.
                float translateX = parentZone.x1 * (float)getWidth() * absoluteScale * getScaleY(),
                      translateY = parentZone.y1 * (float)getHeight() * absoluteScale * getScaleY();
                
                // Only one axis is shifted: horizontal if the parent scrolls sideways, otherwise
                // vertical. The ratio times the range equals scrollLeft, so scrollLeft 150 moves
                // the origin by 150 times the current and view scale. The > 0 check avoids
                // dividing by zero.
                if(scrollInfo.scrollWidth - scrollInfo.clientWidth > 0)
                    translateX -= ((float)scrollInfo.scrollLeft / (scrollInfo.scrollWidth - scrollInfo.clientWidth)) * (scrollInfo.scrollWidth - scrollInfo.clientWidth) * currentScale * getScaleX();
                else if(scrollInfo.scrollHeight - scrollInfo.clientHeight > 0)
                    translateY -= ((float)scrollInfo.scrollTop / (scrollInfo.scrollHeight - scrollInfo.clientHeight)) * (scrollInfo.scrollHeight - scrollInfo.clientHeight) * currentScale * getScaleY();
                
                // Touch as a fraction of the parent's full scroll size, which is the unit the
                // nested zone bounds use.
                float zoneX = (x - translateX + getScrollX()) / (scrollInfo.scrollWidth * currentScale * getScaleX()),
                      zoneY = (y - translateY + getScrollY()) / (scrollInfo.scrollHeight * currentScale * getScaleY());
                
                if(zoneX > zone.x1 && zoneX < zone.x2 && zoneY > zone.y1 && zoneY < zone.y2)
                    return zone.dir;
            }
            
            // Top-level zones use the page-relative fraction directly.
            for(ScrollableZone zone : _layoutElementDescription.getScrollableZones()) {
                if(!TextUtils.isEmpty(zone.parentId)) continue;
                if(usableX > zone.x1 && usableX < zone.x2 && usableY > zone.y1 && usableY < zone.y2)
                    return zone.dir;
            }
            
            return Dir.NONE;
        }
        
        /**
         * Tells the event well layout to skip its next intercept, then gives it a fresh
         * ACTION_DOWN at the original screen point with the gesture's down time. The layout starts
         * its own gesture from where the finger landed, and the synthetic event is recycled
         * afterwards.
         */
        void forwardTouch(MotionEvent ev) {
            EventWellLayout.forContext(getContext()).skipNextIntercept();
            MotionEvent forwarded = MotionEvent.obtain(ev.getDownTime(), ev.getDownTime(), MotionEvent.ACTION_DOWN, rawDownPoint.x, rawDownPoint.y, ev.getMetaState());
            EventWellLayout.forContext(getContext()).onTouchEvent(forwarded);
            forwarded.recycle();
        }
        
        @Override
        public boolean onTouchEvent(MotionEvent ev)
        {
            // Returning false lets the touch go to views below while interaction is off or the
            // page is not ready.
            if(!_layoutElementDescription.isUserInteractionEnable() || !contentLoaded)
                return false;
            
            // A new gesture resets the direction and the scroll cache, so both are worked out
            // again from fresh page data.
            if(ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
                downPoint.set(ev.getX(), ev.getY());
                rawDownPoint.set(ev.getRawX(), ev.getRawY());
                lastPoint.set(downPoint);
                activeDirection = null;
                scrollInfoCache.clear();
            }
            
            float scaledTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
            // True while the finger stays within touch slop on both axes; such events always reach
            // the page as possible taps. For example, slop 16 with moves of 10 and 5 gives max 10
            // < 16, so it is true.
            boolean fallbackClick = Math.max(Math.abs(ev.getX() - downPoint.x), Math.abs(ev.getY() - downPoint.y)) < scaledTouchSlop;
            
            if(_layoutElementDescription != null)
            {
                // When the event well knows this element but another receiver is under the finger,
                // every event except a move is refused. Moves still pass, so a drag in progress is
                // not cut.
                if(EventWellLayout.forContext(getContext()).containsReceiver(getEventWellListener())) {
                    if(EventWellLayout.forContext(getContext()).findReceiverAt(ev.getRawX(), ev.getRawY()) != getEventWellListener() && ev.getActionMasked() != MotionEvent.ACTION_MOVE)
                        return false;
                }
                // Zoom without scroll: single-finger drags go straight to the page so it can pan
                // while zoomed.
                if(!_layoutElementDescription.canScroll() && _layoutElementDescription.canScale() && ev.getPointerCount() == 1 && !fallbackClick) {
                    return super.onTouchEvent(ev);
                }
                else if(!_layoutElementDescription.canScale() && ev.getActionMasked() == MotionEvent.ACTION_MOVE && ev.getPointerCount() > 1 && !fallbackClick) {
                    forwardTouch(ev);
                    return false;
                }
                else if(!_layoutElementDescription.canScroll() && ev.getActionMasked() == MotionEvent.ACTION_MOVE && ev.getPointerCount() == 1 && !fallbackClick) {
                    forwardTouch(ev);
                    return false;
                }
                else if(ev.getActionMasked() == MotionEvent.ACTION_MOVE && ev.getPointerCount() == 1 && !fallbackClick && _layoutElementDescription.getScrollableZones().size() > 0) {
                    switch(activeDirection == null ? (activeDirection = directionAt(ev.getX(), ev.getY())) : activeDirection) {
                        case BOTH:
                            break;
                        case NONE:
                            forwardTouch(ev);
                            return false;
                        case HORIZONTAL:
                            // A horizontal zone gives up the drag once vertical travel exceeds
                            // horizontal travel by more than the slop; for example, dx 5 and dy 40
                            // with slop 16 gives 35 > 16, so the drag is forwarded.
                            if(Math.abs(ev.getY() - downPoint.y) - Math.abs(ev.getX() - downPoint.x) > scaledTouchSlop) {
                                forwardTouch(ev);
                                return false;
                            }
                            break;
                        case VERTICAL:
                            // A vertical zone gives up the drag when horizontal travel beats
                            // vertical travel by more than the slop.
                            if(Math.abs(ev.getX() - downPoint.x) - Math.abs(ev.getY() - downPoint.y) > scaledTouchSlop) {
                                forwardTouch(ev);
                                return false;
                            }
                            break;
                    }
                    lastPoint.set(ev.getX(), ev.getY());
                }
            }
            
            return super.onTouchEvent(ev);
        }
        
        @Override
        protected void onDraw(Canvas canvas)
        {
            super.onDraw(canvas);
            // Debug overlay, drawn only with logging on. It maps each zone to pixels with the same
            // math as directionAt and colors it by direction.
            if(EngineSettings.logLayoutEvents && _layoutElementDescription.getScrollableZones().size() > 0) {
                for(ScrollableZone zone : _layoutElementDescription.getScrollableZones()) {
                    float x1, y1, x2, y2;
                    
                    float absoluteScale = currentScale / initialScale;
                    
                    if(TextUtils.isEmpty(zone.parentId)) {
                        x1 = zone.x1 * (float)getWidth() * absoluteScale * getScaleX();
                        x2 = zone.x2 * (float)getWidth() * absoluteScale * getScaleX();
                        y1 = zone.y1 * (float)getHeight() * absoluteScale * getScaleY();
                        y2 = zone.y2 * (float)getHeight() * absoluteScale * getScaleY();
                    }
                    else {
                        // Before load, the first nested zone ends the loop, so the zones after it
                        // are not drawn either.
                        if(!contentLoaded) break;
                        ScrollInfo scrollInfo;
                        ScrollableZone parentZone;
                        parentZone = findZone(zone.parentId);
                        scrollInfo = scrollInfoFor(zone.parentId);
                        if(scrollInfo == null || !zone.parentId.equals(scrollInfo.id)) {
                            scrollInfo = scrollInfoFor(zone.parentId);
                            if(scrollInfo == null || !zone.parentId.equals(scrollInfo.id)) continue;
                        }
                        
                        float translateX = parentZone.x1 * (float)getWidth() * absoluteScale * getScaleY(),
                                translateY = parentZone.y1 * (float)getHeight() * absoluteScale * getScaleY();
                        
                        if(scrollInfo.scrollWidth - scrollInfo.clientWidth > 0)
                            translateX -= ((float)scrollInfo.scrollLeft / (scrollInfo.scrollWidth - scrollInfo.clientWidth)) * (scrollInfo.scrollWidth - scrollInfo.clientWidth) * currentScale * getScaleX();
                        else if(scrollInfo.scrollHeight - scrollInfo.clientHeight > 0)
                            translateY -= ((float)scrollInfo.scrollTop / (scrollInfo.scrollHeight - scrollInfo.clientHeight)) * (scrollInfo.scrollHeight - scrollInfo.clientHeight) * currentScale * getScaleY();
                        
                        // Nested zone bounds are fractions of the parent's scroll size, placed at
                        // the shifted parent origin.
                        x1 = translateX + zone.x1 * scrollInfo.scrollWidth * currentScale * getScaleX();
                        x2 = translateX + zone.x2 * scrollInfo.scrollWidth * currentScale * getScaleX();
                        y1 = translateY + zone.y1 * scrollInfo.scrollHeight * currentScale * getScaleY();
                        y2 = translateY + zone.y2 * scrollInfo.scrollHeight * currentScale * getScaleY();
                    }
        
                    switch(zone.dir) {
                    case BOTH:
                        debugPaint.setColor(0x00ff00 | 0x33000000);
                        break;
                    case NONE:
                        debugPaint.setColor(0xff0000 | 0x33000000);
                        break;
                    case HORIZONTAL:
                    case VERTICAL:
                        debugPaint.setColor(0x0000ff | 0x33000000);
                        break;
                    }
                    CanvasUtils.debugRect(canvas, (int) x1, (int) y1, (int) x2, (int) y2, debugPaint);
                    debugPaint.setColor(0xffffffff);
                    CanvasUtils.debugText(canvas, "ID: " + zone.elementId + ", P:"+zone.parentId+", D:" + zone.dir.toString(), (int) x1, (int) (y1 + 15), debugPaint);
                }
            }
        }
        
        @Override
        public void invalidate()
        {
            // Every repaint path sets needsRedraw so the next showPreview takes a new snapshot.
            super.invalidate();
            needsRedraw = true;
        }
        
        @Override
        public void invalidate(Rect dirty)
        {
            super.invalidate(dirty);
            needsRedraw = true;
        }
        
        @Override
        public void invalidate(int l, int t, int r, int b)
        {
            super.invalidate(l, t, r, b);
            needsRedraw = true;
        }
    }
    
    @Override
	public void onGenAction(View view, AveGenAction action) {
		executeGenericAction(action);
	}
    
	@Override
	public void onActionResult(AveGenAction action, List<com.ralvavan.dp.reader.model.actions.AveActionDescription> actions) {
		// DO NOTHING
	}
	
    /**
     * Posts a call to afdp.callInAction with the action inside double quotes. Callers first turn
     * double quotes into single quotes and strip newlines and tabs, so the text stays a single
     * JavaScript string literal.
     */
    public void launchActionInJavascript(final String action) {
        if(EngineSettings.logLayoutEvents) {
            Log.d("LEWebView", ""+this+" launchAveGenActionInJavascript: "+action);
        }
        handler.post(new Runnable() {
            
            @Override
            public void run()
            {
            	ViewUtils.evaluateJavascript(webView, "afdp.callInAction(\"" + action + "\");");
            }
        });
    }
    
    /**
     * Called from the page bridge; posting runs LEWebViewActionTask on the handler's thread rather
     * than the bridge's.
     */
    public void executeActionFromJavascript(final String action) {
    	if(EngineSettings.logLayoutEvents) {
    		Log.d("LEWebView", ""+this+" executeAveActionFromJavascript: "+action);
    	}

    	Runnable executeInJavascriptRunnable = new Runnable() {

    		@Override
    		public void run() {
    			LEWebViewActionTask actionTask = new LEWebViewActionTask(action);
    			actionTask.setWebView(LEWebView.this);
    			actionTask.execute();
    		}
    	};
    	
    	handler.post(executeInJavascriptRunnable);

    }
    
    /**
     * Starts the page's game: the page gets the action's XML, as it gets any action sent to it.
     */
    public void startGame(String xml) {
        // For example, an XML line with name="x" and a trailing newline is sent as name='x' with
        // no newline.
        launchActionInJavascript(xml.replace("\"", "'").replace("\n", "").replace("\t", ""));
    }

    /**
     * Dispatches by action name: saveScore reads the score from the page, webAction runs the
     * actions configured for its key, readyToDisplay marks the content loaded, and any other
     * action is sent to the page as cleaned XML.
     */
    public void executeGenericAction(final AveGenAction action) {
        if(EngineSettings.logLayoutEvents) {
            Log.d("LEWebView", this + " executing generic action " + action);
        }
        if (action.getActionName().equals("saveScore")) {
            getDictValue("score", false, new DictRequestListener() {
                @Override
                public void onValueRetreived(String value) {
                    try {
                        // A score above zero opens the highscore dialog, whose close reports back.
                        // Zero or a negative score reports didSaveScore at once. A null or
                        // non-numeric value ends in the catch, and nothing is sent back.
                        long score = Long.valueOf(value);
                        if(score > 0)
                            new HighscoreDialog(getContext(), action.getContentID(), LEWebView.this, score).show();
                        else
                            onDialogClosed();
                    }
                    catch(NumberFormatException ex) {
                        Log.e("SaveScore", "Incompatible score value, expected a long, got " + value);
                        ex.printStackTrace();
                    }
                }
            });
        }
        else if(action.getActionName().equals("webAction") && action.getActionKey() != null) {
        	// Runs each action configured under the key in list order; an empty or missing list
        	// does nothing.
        	List<AveActionDescription> list = ((LEWebViewDescription)_layoutElementDescription).getAveActionsList(action.getActionKey());
            if (null != list && !list.isEmpty()) {
                for (AveActionDescription currentAction: list) {
                    if (null != currentAction && currentAction instanceof AveActionDescription) {
                        performOnAveAction(currentAction);
                    }
                }
            }
        }
        else if(action.getActionName().equals("readyToDisplay")) {
            setContentLoaded(true);
        }
        else {
        	Runnable executeInJavascriptRunnable = new Runnable() {
        		
        		@Override
        		public void run() {
        			String stringAveGenAction = action.getActionXml();

        			stringAveGenAction = stringAveGenAction.replace("\"", "'");
        			stringAveGenAction = stringAveGenAction.replace("\n", "");
        			stringAveGenAction = stringAveGenAction.replace("\t", "");

        			launchActionInJavascript(stringAveGenAction);
        		}
        	};
        	
        	handler.post(executeInJavascriptRunnable);
    	}
    }

    /**
     * Bridge methods run on a bridge thread, so each one posts its view change to the handler.
     */
    protected class WebViewOptionsJavascriptInterface {
        WebViewOptionsJavascriptInterface()
        {
        }

        @JavascriptInterface
        public void setScaleFeatureEnabled(final boolean enable) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Makes the web view fill the element.
                    webView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                    webView.requestLayout();
                }
            });
        }
        
        @JavascriptInterface
        public void setScrollBarEnabled(final boolean enable) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    webView.setVerticalScrollBarEnabled(enable);
                    webView.setHorizontalScrollBarEnabled(enable);
                }
            });
        }
    }

    /**
     * Registered as WebViewJsInterface; page script uses it to send actions, dictionary values and
     * the AFDP probe result.
     */
    public class WebViewJavascriptInterface
    {
        WebViewJavascriptInterface()
        {
        }

        @JavascriptInterface
        public void JsActionToAndroid(String action) {
            executeActionFromJavascript(action);
        }
        
        @JavascriptInterface
        public void passDictValue(final String id, final String value) {
        	// The id arrives as the string form of the number getDictValue sent. The listener is
        	// called at most once, then removed, and an unknown id is ignored.
        	handler.post(new Runnable() {
				
				@Override
				public void run() {
					Integer requestId = Integer.valueOf(id);
					DictRequestListener listener;
					synchronized (dictListeners) {
						listener = dictListeners.get(requestId);
					}
					if(listener != null)
						listener.onValueRetreived(value);
					synchronized (dictListeners) {
						dictListeners.remove(requestId);
					}
				}
			});
        }
        
        @JavascriptInterface
        public void hasAFDP(boolean hasAfdp) {
            // A page without AFDP is marked loaded at once. A compliant page waits for its own
            // readyToDisplay. afdpReady is set in both cases.
            if(!hasAfdp) {
                handler.post(new Runnable() {
                    @Override
                    public void run()
                    {
                        setContentLoaded(true);
                    }
                });
            }
            afdpReady = true;
        }
    }
    
	public interface DictRequestListener {

        @JavascriptInterface
		void onValueRetreived(String value);

	}
	
	/**
	 * Builds a call such as WebViewJsInterface.passDictValue(3, afdp.afDict['score']) for id 3 and
	 * key score; with serialized set, the value is wrapped in JSON.stringify. The key is placed
	 * between single quotes exactly as given.
	 */
	@SuppressLint("UseSparseArrays")
	public void getDictValue(String key, boolean serialized, DictRequestListener listener) {

		Integer requestId;
		
		synchronized (dictListeners) {
			requestId = dictRequestId;
			dictRequestId++;
		}

		StringBuilder js = new StringBuilder();
		js.append("WebViewJsInterface.passDictValue(");
		js.append(requestId);
		js.append(", ");
		if (serialized) {
			js.append("JSON.stringify(");
		}
		js.append("afdp.afDict['");
		js.append(key);
		js.append("']");
		if (serialized) {
			js.append(")");
		}
		js.append(")");
		js.append(";");

		// Registered before the script runs, so the reply always finds its listener.
		synchronized (dictListeners) {
			dictListeners.put(requestId, listener);
		}


		ViewUtils.evaluateJavascript(webView, js.toString());
	}

    
    @Override
    public void onAnimationStart(Animation animation)
    {
        super.onAnimationStart(animation);
    }
    @Override
    public void onAnimationEnd(Animation animation)
    {
        // Removes the finished animation from the web view.
        this.webView.clearAnimation();
    }
    
    /**
     * Filled by Gson from the text that afdp_android_get_scroll sends back: the element id, its
     * scroll offsets, visible size and full scroll size.
     */
    public static class ScrollInfo {
        public String id;
        public int scrollLeft, scrollTop;
        public int clientWidth, clientHeight;
        public int scrollWidth, scrollHeight;
    }
    
    /**
     * Registered as AFAndroidTouchHooks. Its fields are written on the bridge thread, and each
     * callback releases scrollLock.
     */
    protected class TouchHookInterface {
        public boolean scrollResult;
        public String stringResult;
        
        @JavascriptInterface
        public void cb_bool(String res) {
            // Boolean.valueOf yields true only for "true", ignoring case.
            scrollResult = Boolean.valueOf(res);
            scrollLock.unlock();
        }
        @JavascriptInterface
        public void cb_string(String res) {
            stringResult = res;
            scrollLock.unlock();
        }
        @JavascriptInterface
        public void log(String res) {
            Log.d("LEWebView", "TouchHook log: " + res);
        }
    }
    
    /**
     * Defines three page functions and must run after every load, because a new page drops them.
     * afdp_android_scroll_test walks up from the element at a point and reports through cb_bool
     * whether it can scroll in the given direction. afdp_android_get_scroll uses
     * afdp.getSublayoutScroll when the page has it and the older search otherwise. The older
     * search goes down first children to an element with more than 16 px of scroll range,
     * subtracts a sublayout-container's translate offset, and reports JSON or null through
     * cb_string.
     */
    private void injectScrollTestScript()
    {
    	ViewUtils.evaluateJavascript(webView, "function afdp_android_scroll_test(touch_x, touch_y, dir_x, dir_y) {" + 
    				                          "   var el = document.elementFromPoint(touch_x, touch_y);" + 
    				                          "   var result;" +
    				                          "   while(el && !(el instanceof Document)) {" +
    				                          "       result = false;" +
    				                          "       var scrollX = el.scrollLeft;" +
    				                          "       var scrollY = el.scrollTop;" +
    				                          "       var maxScrollX = (el.scrollWidth - el.clientWidth);" +
    				                          "       var maxScrollY = (el.scrollHeight - el.clientHeight);" + 
    				                          "       if(dir_x > 0)" +
    				                          "            result = scrollX < 0;" +
    				                          "       else if(dir_x < 0)" +
    				                          "            result = (scrollX + dir_x) > maxScrollX;" +
    				                          "       else if(dir_y < 0)" +
    				                          "            result = scrollY > 0;" +
    				                          "       else if(dir_y > 0)" +
    				                          "            result = (scrollY + dir_y) < maxScrollY;" +
    				                          "       if(result) {" +
    				                          "           el.scrollLeft = Math.min(el.scrollLeft + dir_x, maxScrollX);" +
    				                          "           el.scrollTop = Math.min(el.scrollTop + dir_y, maxScrollY);" +
    				                          "           if(el.scrollLeft != 0 || el.scrollTop != 0) {" +
    				                          "               el.scrollLeft = scrollX;" +
    				                          "               el.scrollTop = scrollY;" +
    				                          "               break;" +
    				                          "           }" +
    				                          "       }" +
    				                          "       el = el.parentNode;" +
    				                          "   }" +
    				                          "   AFAndroidTouchHooks.cb_bool(result);" +
    				                          "   return result;" +
    				                          "};" +
                                              "var afdp_android_translate_regexp = /translate\\(([0-9\\-\\.]*)(px)?, ([0-9\\-\\.]*)(px)?\\)/;" +
                                              "function afdp_android_get_scroll(elem_id) {" +
                                              "\t if(typeof afdp.getSublayoutScroll == 'function') {" +
                                              "    \tconsole.log('damn it');" + 
                                              "    \tvar result = afdp.getSublayoutScroll(elem_id);" +
                                              "       AFAndroidTouchHooks.cb_string(" +
                                              "           \"{'id': \" + elem_id + \", 'scrollLeft': \" + result.scrollLeft + \", 'scrollTop': \" + result.scrollTop +" +
                                              "           \", 'clientWidth': \" + result.containerWidth + \", 'clientHeight': \" + result.containerHeight +" +
                                              "           \", 'scrollWidth': \" + result.scrollWidth + \", 'scrollHeight': \" + result.scrollHeight + \"}\");" +
                                              "    } else {" +
                                              "    \tafdp_android_get_scroll_old(elem_id);" +
                                              "    }" +
                                              "};" +
                                              "function afdp_android_get_scroll_old(elem_id) {" +
    		                                  "    var el = document.getElementById(elem_id);" +
                                              "    while (el && !(el instanceof Document)) {" +
                                              "        result = false;" +
                                              "        var scrollX = el.scrollLeft;" +
                                              "        var scrollY = el.scrollTop;" +
                                              "        var maxScrollX = (el.scrollWidth - el.clientWidth);" +
                                              "        var maxScrollY = (el.scrollHeight - el.clientHeight);" +
                                              "        if (maxScrollX > 16 || maxScrollY > 16) {" +
                                              "           break;" +
                                              "        }" +                
                                              "        el = el.childNodes[0];" +
                                              "    }" +
                                              "    if (el && !(el instanceof Document)) {" +
    		                                  "        var transformedScrollLeft = el.scrollLeft;" +
    		                                  "        var transformedScrollTop = el.scrollTop;" +
    		                                  "        for(childId in el.childNodes) {" + 
    		                                  "           var child = el.childNodes[childId];" +
    		                                  "           if(!child || !child.style) continue;" +
    		                                  "           if(child.className == 'sublayout-container' && (child.style.transform || child.style.webkitTransform)) {" +
    		                                  "               var transform = child.style.transform || child.style.webkitTransform;" +
    		                                  "               if(afdp_android_translate_regexp.test(transform)) {" +
    		                                  "                   var res = afdp_android_translate_regexp.exec(transform);" +
    		                                  "                   transformedScrollLeft -= parseInt(res[1]);" +
    		                                  "                   transformedScrollTop -= parseInt(res[3]);" +
    		                                  "                   break;" +
    		                                  "               }" + 
    		                                  "           }" + 
    		                                  "        }" + 
                                              "        AFAndroidTouchHooks.cb_string(" +
                                              "            \"{'id': \" + elem_id + \", 'scrollLeft': \" + transformedScrollLeft + \", 'scrollTop': \" + transformedScrollTop +" +
                                              "            \", 'clientWidth': \" + el.clientWidth + \", 'clientHeight': \" + el.clientHeight +" +
                                              "            \", 'scrollWidth': \" + el.scrollWidth + \", 'scrollHeight': \" + el.scrollHeight + \"}\");" +
    		                                  "    } else {" +
    		                                  "        AFAndroidTouchHooks.cb_string(null);" + 
                                              "    }" +
                                              "};");

    }
    
    /**
     * The cache comes first. On a miss, it takes scrollLock, asks the page for the element's
     * scroll data, then parses touchHooks.stringResult, which cb_string sets. The result is cached
     * under the id the page reports, which directionAt compares with the requested id. Any failure
     * is printed and returns null, and the lock is always released.
     */
    ScrollInfo scrollInfoFor(String id) {
        ScrollInfo info = scrollInfoCache.get(id);
        if(info == null) {
            scrollLock.lock();
            ViewUtils.evaluateJavascript(webView, "afdp_android_get_scroll(\"" + id + "\");");
            try {
                Thread.yield();
                scrollLock.tryLock(8, TimeUnit.MILLISECONDS);
                info = new Gson().fromJson(touchHooks.stringResult, ScrollInfo.class);
                if(info != null)
                    scrollInfoCache.put(info.id, info);
            }
            catch(Exception ex) {
                ex.printStackTrace();
            }
            finally {
                scrollLock.unlock();
            }
        }
        return info;
    }
    
    /**
     * Always sends the value and records it; the page function is called only if the page defines
     * it.
     */
    void notifyVisible(boolean visible) {
        jsVisible = visible;
        ViewUtils.evaluateJavascript(webView, "if(window.hasOwnProperty('afdp') && typeof afdp.setIsVisible == 'function') afdp.setIsVisible("+visible+");");
    }
    
    void notifyVisibleIfChanged(boolean visible) {
        // Skips the call when the page already has this value.
        if(visible == jsVisible) return;
        jsVisible = visible;
        ViewUtils.evaluateJavascript(webView, "if(window.hasOwnProperty('afdp') && typeof afdp.setIsVisible == 'function') afdp.setIsVisible("+visible+");");
    }
    
    @Override
    public void setVisibility(int visibility)
    {
        super.setVisibility(visibility);
        // Forwarded only while started and after the page has answered the AFDP probe.
        if(resumed && afdpReady) {
            notifyVisibleIfChanged(visibility == View.VISIBLE);
        }
    }
    
    @Override
    public void onDialogClosed()
    {
        // Tells the page that score saving has finished; it is also sent when the score was not
        // above zero.
        launchActionInJavascript("<action targetId='self' name='didSaveScore' />");
    }
    /**
     * Page storage kept in a private SharedPreferences file per issue, for example
     * "WebViewAFLS_42" for issue 42, with methods named like localStorage. Writes use apply, and
     * every call synchronizes on the preferences object.
     */
    static class LocalStorageInterface {
        final SharedPreferences preferences;
        public LocalStorageInterface(Context context, String issueId) {
            preferences = context.getSharedPreferences("WebViewAFLS_"+issueId, Context.MODE_PRIVATE);
        }
        @JavascriptInterface
        public String getItem(String key)
        {
            synchronized(preferences) {
                // A missing key returns null.
                return preferences.getString(key, null);
            }
        }
        
        @JavascriptInterface
        public void setItem(String key, String value)
        {
            synchronized(preferences) {
                preferences.edit().putString(key, value).apply();
            }
        }
        
        @JavascriptInterface
        public void removeItem(String key)
        {
            synchronized(preferences) {
                preferences.edit().remove(key).apply();
            }
        }
        
        @JavascriptInterface
        public void clear()
        {
            synchronized(preferences) {
                preferences.edit().clear().apply();
            }
        }
        
        @JavascriptInterface
        public int size() {
            synchronized(preferences) {
                return preferences.getAll().size();
            }
        }
        
        @JavascriptInterface
        public String key(int index) {
            synchronized(preferences) {
                // The index counts into the key set of the map returned by getAll, in that set's
                // order.
                return (String)preferences.getAll().keySet().toArray()[index];
            }
        }
    }
}
