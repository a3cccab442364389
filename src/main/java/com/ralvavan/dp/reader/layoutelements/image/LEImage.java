/*
 * Shows one image inside a layout element in one of four display modes, using a Ken Burns view, a
 * pan-zoom view, a pan view without zoom, or a plain ImageView. onPreload picks a stored camera
 * screenshot for the current orientation if there is one; otherwise it resolves a thumb or full
 * file source, decodes it on the calling thread and hands the bitmap to the main thread through
 * SafeHandler. Decodes go through decodeBitmap with the shared decodeOptions, whose sample size
 * follows visibility, and results are keyed in BitmapCache by an MD5 of prefix plus path. A cache
 * eviction or a new capture sets needsReload, so the next onLoad queues an ImageLoadTask.
 * Zoom-triggered loading, fullscreen launch and camera capture are separate entry points that
 * share imagePath and the description.
 */
package com.ralvavan.dp.reader.layoutelements.image;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementGestureHandler;
import com.ralvavan.dp.reader.layoutelements.LayoutElementStore;
import com.ralvavan.dp.reader.layoutelements.cameracapture.CameraCaptureActivity;
import com.ralvavan.dp.reader.layoutelements.cameracapture.PhotoCaptureListener;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.FileSource;
import com.ralvavan.dp.reader.model.Status.LoadState;
import com.ralvavan.dp.reader.model.actions.AveActionPhotoCapture;
import com.ralvavan.dp.reader.model.layoutelements.LEImageDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEImageDescription.KenBurnsDescription;
import com.ralvavan.dp.reader.persistence.ReaderPersistenceStore;
import com.ralvavan.easing.Easing;
import com.ralvavan.events.DispatchEvent;
import com.ralvavan.events.DispatchListenersManager;
import com.ralvavan.utils.BitmapUtils;
import com.ralvavan.utils.Debug;
import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.SafeHandler;
import com.ralvavan.utils.cache.BitmapCache;
import com.ralvavan.utils.cache.OnEntryRemovedListener;
import com.ralvavan.utils.crypto.InputStreamFactory;
import com.ralvavan.utils.crypto.MD5;
import com.ralvavan.utils.os.SingleThreadExecutor;
import com.ralvavan.utils.os.Task;
import com.ralvavan.utils.widgets.KenBurnsImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class LEImage extends LayoutElement<LEImageDescription> implements PhotoCaptureListener, OnEntryRemovedListener {

    /**
     * Static, so every LEImage instance shares this one executor; onLoad queues its ImageLoadTask
     * reloads on it.
     */
    private static SingleThreadExecutor loadExecutor = new SingleThreadExecutor();

    /**
     * initViews creates only the view matching displayMode, so exactly one of these four image
     * views is non-null; getImageView returns that one.
     */
    private KenBurnsImageView kenBurnsView;
    private PanZoomImageViewEventWell panZoomView;
    private PanNoZoomImageViewEventWell panNoZoomView;
    private ImageView imageView;
    private TextView captionView;

    /**
     * Set by onLoad and reset to null in showLoadedImage; while it is non-null, onLoad does not
     * start another reload.
     */
    private ImageLoadTask loadTask = null;

    /**
     * destroy removes this key from the bitmap cache, but only when the cache reports it is near
     * its limit.
     */
    protected String cacheKey = "";
    /**
     * Path last resolved by onPreload or applyScreenshot; BackgroundLoadTask, reloadBitmapAsync
     * and ImageLoadTask all decode from this field at the time they run.
     */
    protected String imagePath;

    /**
     * Prepended to the path before hashing, in both decodeBitmap and invalidateCachedBitmap; a
     * prefix "p_" and a path "/a.jpg" hash "p_/a.jpg", while a null prefix hashes the path alone.
     */
    protected String cachePrefix;

    /**
     * Whether the LEImage needs to be reloaded from file.
     */
    protected boolean needsReload = false;

    /**
     * Decoding options for the system Bitmap API
     */
    protected BitmapFactory.Options decodeOptions = new BitmapFactory.Options();

    // The last bitmap decoded with reduced sampling
    protected Bitmap lastBitmap = null;

    // Main thread handler, used to execute code on main thread
    private Handler uiHandler = SafeHandler.getInstance().createHandler();

    // Indicate if the screenshot has been applied
    protected boolean screenshotApplied;
    /**
     * When true, and InputStreamFactory does not report crypted content, decodeBitmap wraps the
     * decoded bitmap in a black shadow with Rect(10, 10, 10, 10) margins.
     */
    protected boolean shadowDisplay;
    /**
     * onStart starts the Ken Burns animation only while this is true.
     */
    protected boolean autoStart;
    /**
     * When false, applyKenBurnsDescription leaves the Ken Burns view unconfigured and
     * BitmapDisplayRunnable skips the amplitude-based setup.
     */
    protected boolean animate;

    /**
     * Set once a bitmap is displayed or a zoom-triggered load starts, and cleared by destroy;
     * setFactorScale uses it to avoid repeat loads, and BackgroundLoadTask drops its result when
     * it has been cleared.
     */
    protected boolean bitmapLoaded;

    /**
     * Selects which image view initViews builds; Background uses the plain ImageView.
     */
    public static enum DisplayMode {
        KenBurns, PanZoom, Background, PanCannotZoom
    }

    /**
     * Fixed at construction; every mode-dependent branch in this class reads it.
     */
    private DisplayMode displayMode;

    /**
     * When true, onPreload decodes nothing and displayBitmap ignores non-transition calls; the
     * image then loads only once setFactorScale sees a parent scale above 1.
     */
    protected boolean loadOnlyAfterScale;

    /**
     * Guards highlight and removeHighlight, so each applies or clears the colour filter only once
     * per state change.
     */
    protected boolean highlighted;

    /*
     * True if the image is always in best quality (default is loading the thumb first)
     */
    protected boolean bestQualityKept;

    /**
     * Gesture handler bound to this element, returned by getEventWellListener.
     */
    private ImageGestureHandler eventWellListener;

    /**
     * Defaults to Ken Burns mode.
     */
    public LEImage(Context context) {
        this(context, DisplayMode.KenBurns);
    }

    /**
     * Constructor
     */
    public LEImage(Context context, DisplayMode displayMode) {
        super(context);

        this.displayMode = displayMode;

        autoStart = true;
        animate = true;
        bitmapLoaded = false;

        loadOnlyAfterScale = false;

        highlighted = false;

        bestQualityKept = false;

        eventWellListener = new ImageGestureHandler(this);

        // Clears the will-not-draw flag so this container's own draw pass runs.
        setWillNotDraw(false);

        // Must run after displayMode is assigned, since initViews branches on it to build the
        // matching image view.
        initViews();
    }

    protected void initViews() {
        captionView = new TextView(getContext());
        // Full width (-1) and 25dp tall, pinned to the bottom edge; setOffsetForCaption rebuilds
        // the same parameters with an optional bottom margin.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, Pixels.convertDipsToPixels(getContext(), 25), Gravity.BOTTOM);
        captionView.setLayoutParams(params);
        captionView.setBackgroundColor(Color.argb(150, 50, 50, 50));
        captionView.setPadding(Pixels.convertPixelsToDips(getContext(), 8), 0,
                Pixels.convertPixelsToDips(getContext(), 8), 0);
        captionView.setGravity(Gravity.CENTER);
        captionView.setTextSize(14);
        captionView.setSingleLine();
        captionView.setEllipsize(TextUtils.TruncateAt.END);
        captionView.setTextColor(Color.WHITE);

        // Stays hidden until updateCaption finds a caption to show.
        captionView.setVisibility(GONE);

        // Any mode that is not KenBurns, PanZoom or PanCannotZoom, such as Background, gets the
        // plain ImageView.
        if (displayMode == DisplayMode.KenBurns)
            initKenBurnsView();
        else if (displayMode == DisplayMode.PanZoom)
            initPanZoomView();
        else if (displayMode == DisplayMode.PanCannotZoom)
            initPanNoZoomView();
        else
            initImageView();

        // The image view was inserted at index 0 and the caption is appended after it, so the
        // caption draws over the image.
        addView(captionView);
    }

    protected void initKenBurnsView() {
        kenBurnsView = new KenBurnsImageView(getContext());

        LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        kenBurnsView.setLayoutParams(params);
        kenBurnsView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        // Index 0 keeps the image beneath the caption; setVisibility and BitmapDisplayRunnable
        // re-add image views at the same index.
        addView(kenBurnsView, 0);
    }

    protected void initPanZoomView() {
        panZoomView = new PanZoomImageViewEventWell(getContext());

        LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        panZoomView.setLayoutParams(params);
        panZoomView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        addView(panZoomView, 0);
    }

    protected void initPanNoZoomView(){
        panNoZoomView = new PanNoZoomImageViewEventWell(getContext());

        LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        panNoZoomView.setLayoutParams(params);
        panNoZoomView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        addView(panNoZoomView, 0);
    }

    protected void initImageView() {
        imageView = new ImageView(getContext());

        LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        imageView.setLayoutParams(params);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        addView(imageView, 0);
    }

    /**
     * Configure the KenBurns view given the description
     *
     * @param description
     */
    private void applyKenBurnsDescription(KenBurnsDescription description) {
        // kenBurnsView exists only in Ken Burns mode, so other modes return before touching it.
        if (displayMode != DisplayMode.KenBurns)
            return;

        // With a null description or animate false, the view keeps whatever settings it already
        // has.
        if (description != null && animate) {
            if (_layoutElementDescription.getRelativeContentRect() != null) {
                kenBurnsView.setRelativeContentRect(_layoutElementDescription.getRelativeContentRect());
            }

            // The curve value is used as an index into Easing.values(), so 0 selects the first
            // constant and an index past the end throws ArrayIndexOutOfBoundsException.
            kenBurnsView.setCurve(Easing.values()[description.getKenBurnsCurve()]);
            // Same index rule as the curve, applied to FitMode.values().
            kenBurnsView.setFitMode(KenBurnsImageView.FitMode.values()[description.getKenBurnsMode()]);

            kenBurnsView.setDelay(description.getKenBurnsDelay());
            kenBurnsView.setDuration(description.getKenBurnsDuration());
        }
    }

    @Override
    public void onPreload() {
        // Configures Ken Burns and the caption, then fills imagePath and displays either a
        // screenshot or the resolved source, decoding synchronously on the calling thread.
        applyKenBurnsDescription(_layoutElementDescription.getKenBurnsDescription());

        // An element that is not visible decodes at inSampleSize 4, which divides each dimension
        // by four; a 2000x1600 file comes out at 500x400. setVisibility(VISIBLE) later sets it
        // back to 1.
        int visibility = getDPVisibility() ? View.VISIBLE : View.INVISIBLE;
        if (visibility != View.VISIBLE)
            decodeOptions.inSampleSize = 4;

        updateCaption();

        // Cleared so that resolveImageSource can set its own pan-zoom path; if it does not, the
        // path is filled from the returned source below.
        imagePath = "";

        // If a screenshot has been made, it is loaded first
        boolean hasScreenShot = loadScreenshot();
        // A transparent element that is not kept at best quality, is not in PanCannotZoom mode and
        // has no screenshot gets a cleared image and a transparent background, with no decode at
        // all.
        if (_layoutElementDescription.isTransparentInLayout() && !bestQualityKept && displayMode != DisplayMode.PanCannotZoom && !hasScreenShot) {
            setBackgroundColor(Color.TRANSPARENT);
            getImageView().setImageBitmap(null);
        } else if (!hasScreenShot) {
            // If there's no screenShot, resolve the imageSource
            FileSource imageSource = resolveImageSource();

            // A path already written by resolveImageSource's pan-zoom branch takes precedence over
            // the returned source's path.
            String finalImagePath = imagePath;
            if (finalImagePath.equals("") && imageSource != null)
                finalImagePath = imageSource.getAbsoluteFilePath();

            imagePath = finalImagePath;

            // With loadOnlyAfterScale the decode is left to setFactorScale.
            if (!TextUtils.isEmpty(finalImagePath) && !loadOnlyAfterScale) {
                // Ken Burns mode marks the bitmap as loaded before the decode is attempted, even
                // if the decode later fails.
                if (displayMode == DisplayMode.KenBurns)
                    bitmapLoaded = true;

                try {
                    // Decodes on the current thread; showBitmap then runs the display on the main
                    // thread through SafeHandler's postAndWait.
                    Bitmap bmp = loadBitmap(imagePath);
                    if (bmp != null && !bmp.isRecycled())
                        showBitmap(bmp);

                } catch (Exception e) {
                    Log.e("LEImage", "Error with decodeFile.");
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void setFactorScale(double scale) {
        // Only applies when loading waits for scale: zooming past 1 starts one background load,
        // and zooming back to 1 or below calls destroy, which clears bitmapLoaded so the next
        // zoom-in loads again.
        super.setFactorScale(scale);

        if (loadOnlyAfterScale) {
            // bitmapLoaded stops a second BackgroundLoadTask from starting while the scale stays
            // above 1.
            if (_parentScale > 1 && !bitmapLoaded) {
                bitmapLoaded = true;

                BackgroundLoadTask task = new BackgroundLoadTask();
                task.execute();
            } else if (_parentScale <= 1) {
                destroy();
            }
        }
    }

    @Override
    public void onLoad() {
        // Reloads only after invalidateCachedBitmap or a cache eviction has set needsReload, and
        // only when no task is pending; the stored screenshot is then rechecked as well.
        if (needsReload && loadTask == null) {
            this.setLoadContentState(LoadState.Loading);
            this.loadTask = new ImageLoadTask(imagePath);
            this.loadTask.executeOnExecutor(loadExecutor);
        }

        // Reloads the screenshot if one was taken
        loadScreenshot();
    }

    @Override
    public void onStart() {
        // isKenBurnsMode also checks that the view exists, so non-Ken Burns elements skip this.
        if (isKenBurnsMode()) {
            kenBurnsView.setAutoStart(autoStart);
            // isKenBurnsReady delegates to the view.
            if (autoStart && isKenBurnsReady()) {
                kenBurnsView.startDelayedAnimation();
            }
        }
    }

    @Override
    public void onPause() {
        // Stops a running Ken Burns animation.
        if (isKenBurnsMode() && kenBurnsView.isAnimationRunning()) {
            kenBurnsView.stopAnimationWithCurrent();
        }

        // A cancelled ImageLoadTask that has not begun decoding skips loadBitmap and returns null.
        if (this.loadTask != null) {
            this.loadTask.cancel();
        }

    }

    @Override
    public void onUnload() {
        // Resets the Ken Burns view, and in PanZoom mode the pan and zoom.
        if (isKenBurnsMode()) {
            kenBurnsView.reinit();
        }

        if (displayMode == DisplayMode.PanZoom)
            panZoomView.resetPanZoom();
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onActivityResume() {
        // Rechecks the stored screenshot paths whenever the activity resumes, which picks up a
        // capture written while another activity was in front.
        super.onActivityResume();
        loadScreenshot();
    }

    @Override
    public void destroy() {
        // Clears bitmapLoaded so setFactorScale can trigger a new load later.
        super.destroy();
        this.bitmapLoaded = false;

        final BitmapCache cache = BitmapCache.getInstance(getContext());
        // Under no memory pressure the cache entry is kept so it can be reused.
        if (cache.isNearLimit()) {
            cache.remove(cacheKey);
        }
    }

    public void setBestQualityKept(boolean bestQualityKept) {
        this.bestQualityKept = bestQualityKept;
    }

    /**
     * @return the panZoomView
     */
    public PanZoomImageViewEventWell getPanZoomImageViewEventWell() {
        return panZoomView;
    }

    /**
     * @return the panNoZoomView
     */
    public PanNoZoomImageViewEventWell getPanCannotZoomImageViewEventWell() {
        return panNoZoomView;
    }

    /**
     * @return the kenBurnsView
     */
    public KenBurnsImageView getKenBurnsImageView() {
        return kenBurnsView;
    }

    public void setLoadOnlyAfterScale(boolean loadOnlyAfterScale) {
        this.loadOnlyAfterScale = loadOnlyAfterScale;
    }

    /**
     * Returns the single view created for the current display mode.
     */
    protected ImageView getImageView() {
        if (displayMode == DisplayMode.KenBurns)
            return kenBurnsView;
        else if (displayMode == DisplayMode.PanZoom)
            return panZoomView;
        else if (displayMode == DisplayMode.PanCannotZoom)
            return panNoZoomView;
        else
            return imageView;
    }

    /**
     * True only when the Ken Burns view exists and the mode is KenBurns.
     */
    public boolean isKenBurnsMode() {
        return kenBurnsView != null && displayMode == DisplayMode.KenBurns;
    }

    /**
     * @return the kenBurnsReady
     */
    public boolean isKenBurnsReady() {
        return kenBurnsView.isKenBurnsReady();
    }

    /**
     * Darkens the shown image with colour 0x77000000 in SRC_ATOP mode, which lays black at alpha
     * 0x77 (119 of 255, about 47%) over opaque pixels only; only the Ken Burns or pan-zoom
     * drawable is filtered, and other modes just set the flag.
     */
    public void highlight() {
        if (!highlighted) {
            if (kenBurnsView != null && kenBurnsView.getDrawable() != null) {
                kenBurnsView.getDrawable().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);

            } else if (panZoomView != null && panZoomView.getDrawable() != null) {
                panZoomView.getDrawable().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
            }

            highlighted = true;

            invalidate();
        }

    }

    /**
     * Clears the filter set by highlight on the same view, if that view has a drawable.
     */
    public void removeHighlight() {
        if (highlighted) {
            if (kenBurnsView != null && kenBurnsView.getDrawable() != null) {
                kenBurnsView.getDrawable().setColorFilter(null);

            } else if (panZoomView != null && panZoomView.getDrawable() != null) {
                panZoomView.getDrawable().setColorFilter(null);
            }

            highlighted = false;

            invalidate();
        }
    }

    public void setIsShadowDisplay(boolean shadowDisplay) {
        this.shadowDisplay = shadowDisplay;
    }

    public String getPrefixCacheName() {
        return cachePrefix;
    }

    public void setPrefixCacheName(String prefixCacheName) {
        this.cachePrefix = prefixCacheName;
    }

    /**
     * Sets the bitmap directly on the current image view, on the caller's thread, without changing
     * the load state.
     */
    public void setImageBitmap(Bitmap bmp) {
        getImageView().setImageBitmap(bmp);
    }

    @Override
    public void onParentVisibleRectChange(Constants.Rect oldRect, Constants.Rect newRect) {
    }

    @Override
    public LayoutElementGestureHandler<?> getEventWellListener() {
        return eventWellListener;
    }

    @Override
    public void startFullscreen() {
        openFullScreen();
    }

    /**
     * The caption view is updated only inside the runnable passed to SafeHandler's postAndWait. It
     * is shown only when the description enables it and the caption text is non-empty; otherwise
     * the text is cleared and the view is hidden.
     */
    public void updateCaption() {
        SafeHandler.getInstance().postAndWait(new Runnable() {

            @Override
            public void run() {
                if (_layoutElementDescription.isShowedCaption() && !_layoutElementDescription.getCaption().contentEquals("")) {
                    captionView.setText(_layoutElementDescription.getCaption());
                    captionView.setVisibility(VISIBLE);
                } else {
                    captionView.setText("");
                    captionView.setVisibility(GONE);
                }
            }
        });
    }

    /**
     * Does nothing when loadOnlyAfterScale is set and no transition is asked for;
     * BitmapDisplayRunnable always passes false, so such an element never displays through this
     * path.
     */
    private void displayBitmap(final Bitmap bmp, final boolean useTransition) {
        if (!loadOnlyAfterScale || useTransition) {
            bitmapLoaded = true;

            try {
                // LoadState.Loaded is set only if setting the bitmap did not throw; a failure is
                // logged and the state is left unchanged.
                getImageView().setImageBitmap(bmp);

                setLoadContentState(LoadState.Loaded);

            } catch (Exception e) {
                Log.e("LEImage", "Error with decodeFile.");
                e.printStackTrace();
            }
        }
    }

    /**
     * Wraps the bitmap in a BitmapDisplayRunnable and passes it to SafeHandler's postAndWait.
     */
    public void showBitmap(final Bitmap bmp) {
        BitmapDisplayRunnable bdr = new BitmapDisplayRunnable(bmp);
        SafeHandler.getInstance().postAndWait(bdr);
    }

    // Removes the cached bitmap of the given path and marks the image for reload
    protected void invalidateCachedBitmap(String path) {
        // Uses the same key formula as decodeBitmap, so it removes exactly the entry that a decode
        // of this path would be keyed under.
        String key = MD5.getHashString(cachePrefix != null ? cachePrefix + path : path);
        BitmapCache.getInstance(getContext()).remove(key);
        // The next onLoad will queue an ImageLoadTask for imagePath.
        needsReload = true;
    }

    // -------------------------------------
    // Full screen stuff
    // -------------------------------------

    public void openFullScreen() {
        // Notify the fullscreen listeners
        DispatchListenersManager.getInstance().perform(new DispatchEvent<FullscreenDispatchListener>(FullscreenDispatchListener.class) {

            // Each registered FullscreenDispatchListener is told about this element before the
            // fullscreen activity is started.
            @Override
            public void dispatch(FullscreenDispatchListener listener) {
                notifyListener(listener);
            }

            public void notifyListener(FullscreenDispatchListener listener) {
                listener.onImageFullscreen(LEImage.this);
            }
        });

        // For a pan-zoom element the base path may be a single file or a folder; for others it is
        // passed through unchanged.
        final String baseImagePath = _layoutElementDescription.getFileSource().getAbsoluteFilePath();

        final String baseImageFileName = _layoutElementDescription.getFileName();

        final boolean panZoom = _layoutElementDescription.isPanZoom();
        boolean usesTile = false;

        String finalPZImagePath = baseImagePath;
        // A base path that is a regular file is used directly, without tiles; otherwise tiles stay
        // enabled, and the path becomes folder plus file name if that file exists, or else folder
        // plus the folder's own name plus the reel format.
        if (panZoom) {
            usesTile = true;
            File f = new File(baseImagePath);
            if (f.exists() && f.isFile()) {
                finalPZImagePath = baseImagePath;
                usesTile = false;
            } else {
                String slash = "/";
                // Avoids a double slash when the base path already ends with one.
                if (baseImagePath.endsWith("/")) {
                    slash = "";
                }
                String tmpImgPath = baseImagePath + slash + baseImageFileName;
                f = new File(tmpImgPath);
                if (f.exists()) {
                    finalPZImagePath = tmpImgPath;
                } else {
                    // For "/x/pz" with format "jpg" this yields "/x/pz/pz.jpg"; a trailing slash
                    // changes nothing, since String.split drops trailing empty strings.
                    String[] splitedPath = baseImagePath.split("/");
                    String folderImageName = splitedPath[splitedPath.length - 1];
                    finalPZImagePath = baseImagePath + slash + folderImageName + "." + _layoutElementDescription.getPZReelImageFormat();
                }
            }
        }

        final String imageCaption = _layoutElementDescription.getFullScreenCaption();
        final int bckColor = _layoutElementDescription.getCellBackgroundColor();

        final boolean finalUsesTile = usesTile;

        // Null when the description has no pan-zoom size, in which case the real-size extras are
        // left out.
        Rect sizeToApply = _layoutElementDescription.getPZSizeToApply();

        // -- Starting the fullscreen activity
        final Intent intent = new Intent(getContext(), LEImageFullScreenActivity.class);
        // The extra keys here are read by LEImageFullScreenActivity, so they must keep these exact
        // spellings.
        intent.putExtra("ImagePath", finalPZImagePath);
        intent.putExtra("ImageCaption", imageCaption);
        intent.putExtra("bckColor", bckColor);
        intent.putExtra("usingTiles", finalUsesTile);
        intent.putExtra("panZoom", panZoom);
        intent.putExtra("tileSize", _layoutElementDescription.getPZTileWidth());
        intent.putExtra("imageFormat", _layoutElementDescription.getPZReelImageFormat());
        // Only a pan-zoom image has a real size; others go without it.
        if (sizeToApply != null) {
            intent.putExtra("imgRealWidth", sizeToApply.width());
            intent.putExtra("imgRealH", sizeToApply.height());
        }

        // overridePendingTransition exists only on Activity, so the fade-in is applied only when
        // the context is one.
        getContext().startActivity(intent);
        if (getContext() instanceof Activity) {
            ((Activity) getContext()).overridePendingTransition(android.R.anim.fade_in, 0);
        }
    }

    /**
     * An offset of -1 means no bottom margin; fresh parameters are built on each call, so any
     * earlier margin is dropped.
     */
    public void setOffsetForCaption(int offSet) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, Pixels.convertDipsToPixels(getContext(), 25), Gravity.BOTTOM);
        if (offSet != -1) {
            params.bottomMargin = offSet;
        }
        captionView.setLayoutParams(params);
    }

    // ===========================================================================================================
    // File source / cache resolution
    // ===========================================================================================================

    /**
     * Loads the screenshot matching the current orientation, if any.
     */
    public boolean loadScreenshot() {
        // Reads both capture paths stored under this element's ID, then uses the one that matches
        // the current orientation; returns true only if a screenshot bitmap was actually shown.
        String verticalScreenShotPath = LayoutElementStore.getInstance(getContext()).getLayoutElementValue(_layoutElementDescription.getID(), "vertical_screenshot_path", "");
        String horizontalScreenShotPath = LayoutElementStore.getInstance(getContext()).getLayoutElementValue(_layoutElementDescription.getID(), "horizontal_screenshot_path", "");

        boolean isLoadScreenshot = true;

        // Portrait with an empty vertical path falls through to the landscape test, which fails,
        // so it ends in the else branch and returns false.
        if (!TextUtils.isEmpty(verticalScreenShotPath) && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // On the first application after a capture, the cache entry for that path is removed
            // and needsReload is set; onPhotoCapture resets screenshotApplied for the next
            // capture.
            if (!screenshotApplied) {
                invalidateCachedBitmap(verticalScreenShotPath);
                screenshotApplied = true;
            }
            isLoadScreenshot = applyScreenshot(verticalScreenShotPath, "vertical_screenshot_path");

        } else if (!TextUtils.isEmpty(horizontalScreenShotPath) && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (!screenshotApplied) {
                invalidateCachedBitmap(horizontalScreenShotPath);
                screenshotApplied = true;
            }
            isLoadScreenshot = applyScreenshot(horizontalScreenShotPath, "horizontal_screenshot_path");
        } else {
            // Any other orientation, or no stored path for the current one, means no screenshot.
            isLoadScreenshot = false;
        }
        return isLoadScreenshot;
    }

    /**
     * Decodes and shows the screenshot at path; returns false when the file is missing or the
     * decode gives no usable bitmap.
     */
    public boolean applyScreenshot(String path, String LayoutElementValueKey) {
        boolean isLoadScreenshot = true;
        // -- Clear the stored path if the screenshot file is missing
        Bitmap bmp = null;
        // The existence check comes first so that a deleted capture file is never decoded.
        if (new File(path).exists())
            bmp = loadBitmap(path);
        else {
            // Clears the stored path, so later loadScreenshot calls skip this orientation until a
            // new capture is made.
            LayoutElementStore.getInstance(getContext()).setLayoutElementValue(_layoutElementDescription.getID(), LayoutElementValueKey, "");
            isLoadScreenshot = false;
        }

        // -- Loads the screenshot
        if (bmp != null && !bmp.isRecycled()) {
            // imagePath now points at the screenshot, so later reloads decode it instead of the
            // description's source.
            imagePath = path;

            showBitmap(bmp);

        } else {
            isLoadScreenshot = false;
        }
        // Layout and redraw are requested whether or not the screenshot was shown.
        requestLayout();
        invalidate();
        return isLoadScreenshot;
    }

    /**
     * An empty file is created, with its folder, so the capture activity has a target; a failure
     * to create it is ignored.
     */
    private File ensureFileExists(String path) {
        // Only IOException is caught, and an existing file is returned untouched.
        File f = new File(path);
        if (!f.exists()) {
            try {
                f.getParentFile().mkdirs();
                f.createNewFile();
            } catch (IOException e) {
            }
        }
        return f;
    }

    /**
     * Without bestQualityKept the thumb is preferred, then the full source; with it, the full
     * source is preferred, then the thumb. Pan-zoom folders resolve to an image file inside the
     * folder.
     */
    public FileSource resolveImageSource() {
        FileSource imageSource;
        if (!bestQualityKept) {
            imageSource = _layoutElementDescription.getThumbSource();
            if (imageSource == null) {
                //in case there is no thumb source, use the file source
                if (_layoutElementDescription.isPanZoom()) {
                    // In this pan-zoom case no FileSource is returned; instead imagePath is set
                    // directly, and onPreload gives that path precedence.
                    final String relativePath = _layoutElementDescription.getFileSource().getAbsoluteFilePath();
                    final File pathFile = new File(relativePath);
                    imagePath = relativePath;
                    // A folder "/d/pz" with reel format "png" gives "/d/pz/pz.png"; a trailing
                    // separator is not doubled.
                    imagePath = imagePath + (relativePath.endsWith(File.separator) ? "" : File.separator) + (pathFile.getName() + ".") + _layoutElementDescription.getPZReelImageFormat();
                } else {
                    imageSource = _layoutElementDescription.getFileSource();
                }

                // Last fallback: a FileSource is built from the description's file path, but only
                // if that file exists on disk.
                if (imageSource == null && _layoutElementDescription.getFileName() != null) {
                    //in case there is no thumb file source
                    final File imageFile = new File(_layoutElementDescription.getFilePath());
                    if (imageFile.exists()) {
                        imageSource = new FileSource();
                        imageSource.setRelativePath(imageFile.getName());
                        imageSource.setAbsoluteFilePath(imageFile.getParent() + File.separator + imageFile.getName());
                        imageSource.setType(Constants.FileSourceType.File);
                    }
                }
            }
        } else {
            imageSource = _layoutElementDescription.getFileSource();
            if (imageSource == null) {
                imageSource = _layoutElementDescription.getThumbSource();
            } else {
                //If the LEImage is a PZ and the FileSource is a folder,
                //get the image file inside it
                File folder = new File(imageSource.getAbsoluteFilePath());
                // A pan-zoom source that is a directory is replaced by the named file inside it.
                if (_layoutElementDescription.isPanZoom() && folder.exists() && !folder.isFile()) {
                    //We have to find the the PZ image
                    imageSource = new FileSource();
                    imageSource.setAbsoluteFilePath(_layoutElementDescription.getFileSource().getAbsoluteFilePath() + File.separator + _layoutElementDescription.getFileName());
                    folder = new File(imageSource.getAbsoluteFilePath());
                    //If the image file doesn't exist, fall back to the thumb
                    if (!folder.exists() || !folder.isFile()) {
                        // If that inner file is missing or is not a regular file, the thumb is
                        // used instead.
                        imageSource = _layoutElementDescription.getThumbSource();
                    }
                }
            }

        }
        return (imageSource);
    }

    /**
     * Every normal load caps the decoded size at 2048, allows one smaller retry and uses the
     * shared decodeOptions, so the current inSampleSize applies.
     */
    protected Bitmap loadBitmap(String path) {
        return decodeBitmap(path, true, 2048, decodeOptions);
    }

    protected Bitmap decodeBitmap(String path, boolean retryWithFewerPixels, int maxSize, BitmapFactory.Options options) {
        InputStream is = null;
        Bitmap bmp = null;
        BitmapCache c = BitmapCache.getInstance(getContext());

        String key = MD5.getHashString(cachePrefix != null ? cachePrefix + path : path);

        if (bmp != null && !bmp.isRecycled()) {
            // No op.

        } else {
            try {
                // When InputStreamFactory reports crypted content, background enrichments are read
                // through its stream and other elements through a plain FileInputStream; the
                // stream is closed quietly either way, and no shadow is added in this branch.
                if (InputStreamFactory.getInstance().isZaveCrypted()) {
                    try {
                        if (_layoutElementDescription.isBackgroundEnrichment())
                            is = InputStreamFactory.getInstance().createInputStream(path);
                        else
                            is = new FileInputStream(path);

                        bmp = BitmapUtils.getOptimizedBitmap(path, is, maxSize, options);
                    } finally {
                        IOUtils.closeQuietly(is);
                    }
                } else {
                    // The shadow step is applied to the bitmap returned by getOptimizedBitmap.
                    if (shadowDisplay) {
                        bmp = BitmapUtils.getOptimizedBitmap(path, maxSize, options);
                        bmp = BitmapUtils.addAllAroundShadow(bmp, new Rect(10, 10, 10, 10), Color.BLACK);
                    } else {
                        bmp = BitmapUtils.getOptimizedBitmap(path, maxSize, options);
                    }
                }

            } catch (IOException e) {
                bmp = null;
                e.printStackTrace();
            } catch (OutOfMemoryError e) {
                bmp = null;
                e.printStackTrace();
                // On OutOfMemoryError the whole bitmap cache is cleared to free memory, and the
                // decode is retried once at a 512 size cap with retry disabled, so the recursion
                // goes at most one level deep; if both attempts fail, the result is null.
                c.clear();
                if (retryWithFewerPixels) {
                    bmp = decodeBitmap(path, false, 512, options);
                }
            }
        }

        // Only reduced-sample decodes, such as inSampleSize 4 while invisible, are kept in
        // lastBitmap; setVisibility shows that bitmap when the element is hidden.
        if (options.inSampleSize > 1) {
            lastBitmap = bmp;
        }
        return bmp;
    }

    /**
     * Runs on the main thread through showBitmap; it first displays the bitmap, then sets up Ken
     * Burns framing.
     */
    class BitmapDisplayRunnable implements Runnable {

        Bitmap bmp;

        BitmapDisplayRunnable(Bitmap bmp) {
            super();
            this.bmp = bmp;
        }

        @Override
        public void run() {
            // In PanCannotZoom mode the pan view is replaced by a fresh one before every display,
            // which drops any earlier pan state.
            if (displayMode == DisplayMode.PanCannotZoom) {
                removeView(panNoZoomView);
                initPanNoZoomView();
            }
            displayBitmap(bmp, false);

            if (displayMode == DisplayMode.KenBurns) {
                //Try to apply Ken Burns Frames
                KenBurnsDescription description = _layoutElementDescription.getKenBurnsDescription();
                // Absolute start and end frames take priority, then relative frames, then an
                // amplitude (which also needs animate); if none is set, no framing is applied.
                if (description != null) {
                    if (description.getKenBurnsStartFrame() != null && description.getKenBurnsEndFrame() != null) {
                        kenBurnsView.initWithStartEndFrames(new RectF(description.getKenBurnsStartFrame()), new RectF(description.getKenBurnsEndFrame()));
                    } else if (description.getKenBurnsRelStartFrame() != null && description.getKenBurnsRelEndFrame() != null) {
                        kenBurnsView.initWithStartEndRelativeFrames(description.getKenBurnsRelStartFrame(), description.getKenBurnsRelEndFrame(), true);
                    } else if (description.getKenBurnsAmplitude() > 0 && animate) {
                        kenBurnsView.initWithAmplitude(description.getKenBurnsAmplitude());
                    }
                }
            }
            // Drops the runnable's reference once the bitmap has been handed to the view.
            bmp = null;
        }
    }

    // ===========================================================================================================
    // Events
    // ===========================================================================================================

    @Override
    public void onPhotoCapture(AveActionPhotoCapture action) {
        // Only actions whose type equals 832 open the camera; all others are ignored.
        if (action.getType() == 832) {
            Intent intent = createCameraCaptureIntent(action.getOrientationRatio(Configuration.ORIENTATION_PORTRAIT),
                    action.getOrientationRatio(Configuration.ORIENTATION_LANDSCAPE));
            getContext().startActivity(intent);
            // Reset so that the next loadScreenshot invalidates the cache for the new capture
            // instead of reusing the old bitmap.
            screenshotApplied = false;
        }
    }

    /**
     * Creates the {@link CameraCaptureActivity} intent
     *
     * @param ratioPortrait  the portrait orientation ratio
     * @param ratioLandscape the landscape orientation ratio
     * @return the intent
     */
    private Intent createCameraCaptureIntent(float ratioPortrait, float ratioLandscape) {
        // Paths are built as persistence directory, "LEDraw", then element ID joined with the
        // ratio and ".jpg"; ID "e1" with a portrait ratio 0.75 gives ".../LEDraw/e10.75.jpg". The
        // paths are stored before the activity starts, so loadScreenshot finds them when it next
        // runs.
        ReaderPersistenceStore persistenceStore = ReaderPersistenceStore.getInstance(getContext());

        String screenShotPath = persistenceStore.getPersistenceDirectory() +
                File.separator + "LEDraw" + File.separator + getLayoutElementDescription().getID() + ratioPortrait + ".jpg";

        String currentPath = persistenceStore.getPersistenceDirectory() +
                File.separator + "LEDraw" + File.separator + getLayoutElementDescription().getID() + ratioLandscape + ".jpg";

        File screenshotFile = ensureFileExists(screenShotPath);
        File currentFile = ensureFileExists(currentPath);

        LayoutElementStore.getInstance(getContext()).setLayoutElementValue(_layoutElementDescription.getID(), "vertical_screenshot_path", screenShotPath);
        LayoutElementStore.getInstance(getContext()).setLayoutElementValue(_layoutElementDescription.getID(), "horizontal_screenshot_path", currentPath);

        Intent intent = new Intent(getContext(), CameraCaptureActivity.class);
        intent.putExtra("LayoutElementVRatio", ratioPortrait);
        intent.putExtra("LayoutElementHRatio", ratioLandscape);
        intent.putExtra("VerticalLayoutElementImagePath", screenShotPath);
        intent.putExtra("horizontalLayoutElementImagePath", currentPath);

        return intent;
    }

    /**
     * Reacts only to evictions, and only when the element is off the current page or its window is
     * not visible, so an image on screen keeps its bitmap. The view is cleared and needsReload
     * set, so the next onLoad reloads.
     */
    @Override
    public void onEntryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
        if (evicted && (!isInCurrentPage() || getWindowVisibility() != VISIBLE)) {
            Runnable r;
            r = new Runnable() {
                @Override
                public void run() {
                    LEImage.this.needsReload = true;
                    // Null the bmp here so that the LEImage will reload itself
                    LEImage.this.getImageView().setImageBitmap(null);
                    setLoadContentState(LoadState.None);
                }
            };

            // View changes must happen on the main thread: the work runs inline when already on
            // it, and is posted through uiHandler otherwise.
            if (Looper.myLooper() == Looper.getMainLooper())
                r.run();
            else
                uiHandler.post(r);
            if (Debug.LOGENABLED)
                Log.i("Debug", "LEImage onEntryRemoved " + key);
        }
    }

    // ===========================================================================================================
    // MEMORY STUFF
    // ===========================================================================================================

    private long getDrawableMemorySize(Drawable drawable) {
        // Only a BitmapDrawable is counted; any other drawable, or null, counts as 0.
        if (drawable != null) {
            if (drawable instanceof BitmapDrawable) {
                return BitmapUtils.getAllocationByteCount(((BitmapDrawable) drawable).getBitmap());
            }
            return 0L;
        }
        return 0L;
    }

    /**
     * Sums the bitmap bytes held by the plain image view and the Ken Burns view, whichever exists.
     */
    @Override
    protected long onComputeMemorySize() {
        long size = 0;

        size += imageView != null ? getDrawableMemorySize(imageView.getDrawable()) : 0L;
        size += kenBurnsView != null ? getDrawableMemorySize(kenBurnsView.getDrawable()) : 0L;

        return size;
    }

    // ===========================================================================================================
    // background load
    // ===========================================================================================================

    /**
     * Loads the image once the element is zoomed in.
     */
    private class BackgroundLoadTask extends AsyncTask<Void, Void, Bitmap> {

        /**
         * Started from setFactorScale; it decodes imagePath off the main thread and applies the
         * result in onPostExecute.
         */
        @Override
        protected Bitmap doInBackground(Void... params) {
            return loadInBackground(params);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            showBackgroundBitmap(result);
        }

        protected Bitmap loadInBackground(Void... params) {
            return loadBitmap(imagePath);
        }

        protected void showBackgroundBitmap(Bitmap bmp) {
            super.onPostExecute(bmp);

            // A destroy between the start and the end of the load clears bitmapLoaded, so the
            // result is dropped; only Background mode puts the bitmap on a view, while other modes
            // only mark the load as Loaded.
            if (bitmapLoaded) {

                if (displayMode == DisplayMode.Background)
                    imageView.setImageBitmap(bmp);

                setLoadContentState(LoadState.Loaded);

            }
        }
    }

    /**
     * An empty path clears the view by showing null; otherwise the file is decoded on the caller's
     * thread before display.
     */
    public void setBitmapFromFileSource(FileSource imageSource) {
        if (TextUtils.isEmpty(imageSource.getAbsoluteFilePath())) {
            showBitmap(null);
        } else {
            Bitmap bitmap = loadBitmap(imageSource.getAbsoluteFilePath());
            showBitmap(bitmap);
        }
    }

    /**
     * Called when the element becomes visible; it decodes imagePath in an AsyncTask and shows only
     * a non-null, non-recycled result, while exceptions are logged and skipped.
     */
    private void reloadBitmapAsync() {
        if (!TextUtils.isEmpty(imagePath)) {
            new android.os.AsyncTask<Void, Bitmap, Bitmap>() {

                @Override
                protected Bitmap doInBackground(Void... params) {
                    return decodeInBackground(params);
                }

                @Override
                protected void onPostExecute(Bitmap result) {
                    showResult(result);
                }

                protected Bitmap decodeInBackground(Void... params) {
                    Bitmap bmp = null;
                    try {
                        bmp = loadBitmap(imagePath);

                    } catch (Exception e) {
                        Log.e("LEImage", "Error with decodeFile.");
                        e.printStackTrace();
                    }

                    return bmp;
                }

                protected void showResult(Bitmap bmp) {
                    if (bmp != null && !bmp.isRecycled())
                        showBitmap(bmp);
                }
            }.execute();
        }
    }

    @Override
    public void setVisibility(int visibility) {
        // Visible elements decode at full resolution from now on, which undoes the factor of 4 set
        // in onPreload.
        if (visibility == View.VISIBLE) {
            decodeOptions.inSampleSize = 1;
        }

        // Each getVisibility() test reads the old value, because super.setVisibility runs last; a
        // reload therefore happens only on a hidden-to-visible change.
        if (visibility == View.VISIBLE && getVisibility() != View.VISIBLE) {
            reloadBitmapAsync();
        } else if (visibility != View.VISIBLE && getVisibility() == View.VISIBLE) {
            // On a visible-to-hidden change, the full bitmap is dropped and the last
            // reduced-sample bitmap (possibly null) is shown instead; the view is then re-added at
            // index 0, under the caption.
            if (getImageView() != null) {
                removeView(getImageView());

                if (getImageView().getDrawable() != null) {
                    // The cast assumes the drawable is a BitmapDrawable, and throws
                    // ClassCastException for any other drawable type.
                    Bitmap bmp = ((BitmapDrawable) getImageView().getDrawable()).getBitmap();
                    getImageView().setImageBitmap(null);
                    bmp = null;
                    System.gc();
                }

                getImageView().setImageBitmap(lastBitmap);
                addView(getImageView(), 0);
            }
        }

        // Applied after the checks above, which need the previous visibility.
        super.setVisibility(visibility);
    }

    /**
     * Queued by onLoad on loadExecutor; the path given to the constructor is passed to Task, while
     * loadImage decodes from the imagePath field as it stands when the task runs.
     */
    private class ImageLoadTask extends Task {

        public ImageLoadTask(String path) {
            super(path);
        }

        @Override
        public Object doInBackground() {
            return loadImage();
        }

        @Override
        public void postExecute(Object result) {
            showLoadedImage((Bitmap) result);
        }

        public Bitmap loadImage() {
            Bitmap bmp = null;

            if (!isCancelled()) {
                bmp = loadBitmap(imagePath);
            }

            return bmp;
        }

        /**
         * Shows the result and marks the element Loaded.
         */
        public void showLoadedImage(Bitmap bmp) {
            if (Debug.LOGENABLED) {
                Log.i("Debug", "LEImage Image Loaded!!!!!!");
            }
            getImageView().setImageBitmap(bmp);
            setLoadContentState(LoadState.Loaded);

            // Clearing both fields lets a later eviction or invalidation trigger a fresh reload
            // through onLoad.
            needsReload = false;
            loadTask = null;
        }
    }
}
