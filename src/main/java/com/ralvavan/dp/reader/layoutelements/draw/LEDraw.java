/*
 * Implements a page element where the reader paints with a bitmap brush, flood-fills the
 * transparent regions of an overlay picture, erases, switches between overlays and saves PNG
 * snapshots. Touch points reach beginStroke, extendStroke, finishStroke and paintDot. These map
 * view coordinates to image pixels and stamp the brush onto drawingBitmap through drawingCanvas,
 * with overlayView stacked above drawingView. Loading and persisting run on background threads
 * that block on BooleanLock gates. Bitmap-load callbacks, UI posts and animation ends open those
 * gates, so the lifecycle order onPreload, onLoad, onStart, onUnload matters. Each overlay index
 * keeps its own saved drawing through ReaderStateManager, and overlay switches fade the container
 * out and back in around the reload.
 */
package com.ralvavan.dp.reader.layoutelements.draw;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.ralvavan.dp.reader.engine.ColorPickListener;
import com.ralvavan.dp.reader.engine.EngineResources;
import com.ralvavan.dp.reader.layoutelements.ActionResultListener;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementGestureHandler;
import com.ralvavan.dp.reader.layoutelements.LayoutElementStore;
import com.ralvavan.dp.reader.layoutelements.cameracapture.CameraCaptureActivity;
import com.ralvavan.dp.reader.layoutelements.cameracapture.PhotoCaptureListener;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.FileSource;
import com.ralvavan.dp.reader.model.Status;
import com.ralvavan.dp.reader.model.actions.AveActionPhotoCapture;
import com.ralvavan.dp.reader.model.actions.AveGenAction;
import com.ralvavan.dp.reader.model.actions.draw.DrawAction;
import com.ralvavan.dp.reader.model.layoutelements.LEDrawDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEDrawDescription.Brush;
import com.ralvavan.dp.reader.model.layoutelements.LEDrawDescription.Tool;
import com.ralvavan.dp.reader.persistence.ReaderPersistenceStore;
import com.ralvavan.dp.reader.persistence.ReaderStateManager;
import com.ralvavan.events.DispatchListenersManager;
import com.ralvavan.utils.BitmapUtils;
import com.ralvavan.utils.DialogUtils;
import com.ralvavan.utils.SafeHandler;
import com.ralvavan.utils.cache.BitmapCache;
import com.ralvavan.utils.crypto.InputStreamFactory;
import com.ralvavan.utils.crypto.MD5;
import com.ralvavan.utils.media.BitmapWrapper;
import com.ralvavan.utils.media.BitmapWrapper.BitmapUnloadedException;
import com.ralvavan.utils.media.BitmapWrapper.BitmapWrapperListener;
import com.sensors.shake.ShakeDetector;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

import org.shared.io.util.StreamUtils;

/**
 * Acts as a layout element and also receives color picks, photo-capture requests, draw-action
 * results, bitmap load outcomes and shake events, all routed into the drawing state below.
 */
public class LEDraw extends LayoutElement<LEDrawDescription> implements Animation.AnimationListener, ColorPickListener, PhotoCaptureListener,
        ActionResultListener<DrawAction>, BitmapWrapperListener, ShakeDetector.Listener {
    /**
     * Created and started in onStart only when the description asks to erase on shake, and stopped
     * in onUnload under the same condition.
     */
    private ShakeDetector shakeDetector;

    // Non-reentrant lock backed by an AtomicBoolean
    public static class BooleanLock implements Lock {
        /**
         * True means held; the AtomicBoolean itself is also the monitor that waiters sleep on and
         * unlock notifies.
         */
        AtomicBoolean state;

        /**
         * Most locks in LEDraw are built held (true), so the first lockInterruptibly on them
         * blocks until some callback calls unlock.
         */
        public BooleanLock(boolean initialState) {
            state = new AtomicBoolean(initialState);
        }

        /**
         * Waits until the flag is clear and then sets it, swallowing interrupts so the caller
         * keeps waiting; LEDraw's own workers use lockInterruptibly so that releaseLocks can stop
         * them.
         */
        @Override
        public void lock() {
            while (state.get()) {
                try {
                    synchronized (state) {
                        state.wait();
                    }
                } catch (InterruptedException e) {
                    Log.d("LEDraw", "Trying to interrupt a lock(), use lockInteruptibly() instead, continuing to wait..");
                }
            }
            state.set(true);
        };

        @Override
        public void lockInterruptibly() throws InterruptedException {
            // Waits under the monitor until the flag can be taken, re-checking after every wake-up.
            synchronized (state) {
                // compareAndSet makes the check and the take one step, so when notifyAll wakes
                // several waiters only one of them gets the lock and the others go back to
                // waiting.
                while (!state.compareAndSet(false, true)) {
                    state.wait();
                }
            }
        }

        /**
         * Never waits; LEDraw calls it and ignores the result just to make sure a gate is in the
         * held state before starting a worker that will wait on it.
         */
        @Override
        public boolean tryLock() {
            if (state.get()) {
                return false;
            }
            state.set(true);
            return true;
        }

        /**
         * Waits at most once, for either the timeout or a notify, then checks the flag a single
         * time; a notify that comes before the timeout can still end in false if another thread
         * took the flag first.
         */
        @Override
        public boolean tryLock(long time, TimeUnit unit) throws InterruptedException {
            if (state.get()) {
                synchronized (state) {
                    state.wait(unit.toMillis(time));
                }
                if (state.get()) {
                    return false;
                }
            }
            state.set(true);
            return true;
        }

        /**
         * Clears the flag whatever thread calls it, which is how load callbacks and UI posts on
         * other threads open a gate a worker is blocked on; notifyAll then wakes every waiter.
         */
        @Override
        public void unlock() {
            state.set(false);
            synchronized (state) {
                state.notifyAll();
            }
        };

        /**
         * The locks are used only as one-shot gates, so conditions are not offered.
         */
        @Override
        public Condition newCondition() {
            throw new UnsupportedOperationException();
        };
    }

    /**
     * Renders the drawing over opaque white with the current overlay on top, writes it as a PNG
     * into the public Pictures folder, asks the media scanner to index it and reports the outcome
     * in a dialog; the DrawAction supplies the success title and message.
     */
    private class SnapshotTask extends AsyncTask<Void, Void, Void> {
        protected ProgressDialog progressDialog;

        /**
         * Filled on the background thread and read in onPostExecute to choose between the success
         * dialog and the error dialog.
         */
        protected Exception error = null;

        protected DrawAction action;

        public SnapshotTask(DrawAction action) {
            this.action = action;
        };

        /**
         * Runs on the UI thread before doInBackground; the dialog cannot be cancelled, so the
         * reader waits until the file is written.
         */
        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(getContext());
            progressDialog.setTitle(getContext().getString(EngineResources.StringResources.afdpreaderengine_ledraw_wait));
            progressDialog.setMessage(getContext().getString(EngineResources.StringResources.afdpreaderengine_ledraw_saving));
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        }

        protected Void saveImage(Void... args) {
            try {
                // Numbered one above the highest existing Drawing.NNN.png in that folder; see
                // nextDrawingFile.
                File file = nextDrawingFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));

                // The white fill makes transparent, never-painted areas come out white in the PNG
                // instead of transparent.
                Bitmap screen = Bitmap.createBitmap(drawingBitmap.getWidth(), drawingBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                screen.eraseColor(0xffffffff);
                Canvas canvas = new Canvas(screen);
                canvas.drawBitmap(drawingBitmap, identityMatrix, null);
                // The overlay is drawn after the paint so its outlines stay on top, and only when
                // its bitmap is loaded.
                if (hasOverlay() && overlayWrapper.loaded()) {
                    canvas.drawBitmap(overlayWrapper.get(), identityMatrix, null);
                }

                BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
                // PNG is lossless, so the quality argument of 100 has no effect on the output.
                screen.compress(CompressFormat.PNG, 100, bos);
                StreamUtils.closeQuietly(bos);
                // The scan broadcast makes the new file visible to gallery apps.
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                intent.setData(Uri.fromFile(file));
                getContext().sendBroadcast(intent);
            } catch (Exception e) {
                // Any failure, including an unparsable existing file name from nextDrawingFile or
                // an unwritable folder, is kept for the error dialog rather than thrown.
                error = e;
            }
            return null;
        }

        @Override
        protected Void doInBackground(Void... params) {
            return saveImage(params);
        };

        @Override
        protected void onPostExecute(Void result) {
            onSnapshotSaved(result);
        }

        /**
         * Setting snapshotSaved lets the next onActivityResume skip its reload, unless
         * onActivityPause clears the flag first.
         */
        protected void onSnapshotSaved(Void result) {
            snapshotSaved = true;
            progressDialog.dismiss();
            if (error == null) {
                DialogUtils.showSimpleDialog(getContext(), -1, action.getTitle(), action.getMessage(),
                        null);
                snapshotSaved = true;
            } else {
                DialogUtils.showSimpleDialog(getContext(), android.R.drawable.ic_dialog_alert,
                        getContext().getString(EngineResources.StringResources.afdpreaderengine_dialog_title_error),
                        getContext().getString(EngineResources.StringResources.afdpreaderengine_ledraw_error), null);
                snapshotSaved = true;
                Log.d("LEDraw", "Error while saving snapshot: " + error.getMessage());
                error.printStackTrace();
            }
            // Clearing the reference lets saveSnapshot start a new task; while it is set, further
            // snapshot requests are ignored.
            snapshotTask = null;
        };
    }

    /**
     * Accepts names of the form Drawing.<something>.png, which nextDrawingFile expects to contain
     * an integer in the middle.
     */
    private static final FilenameFilter drawingFilter = new FilenameFilter() {
        public boolean accept(File dir, String name) {
            return name.startsWith("Drawing.") && name.endsWith(".png");
        };

    };

    /**
     * Creates the folder if needed, parses the number between "Drawing." and ".png" in each match,
     * keeps the maximum and adds one, zero-padded to three digits. For example, Drawing.001.png
     * and Drawing.007.png give Drawing.008.png, and an empty folder gives Drawing.001.png. After
     * 999 the padding no longer applies and the name becomes Drawing.1000.png. A matching name
     * whose middle is not an integer makes parseInt throw NumberFormatException.
     */
    public static File nextDrawingFile(File dir) {
        int c = 0;
        if (dir.exists() != true) {
            dir.mkdirs();
        }

        // File.list returns null when the path is not a readable directory; in that case the count
        // stays 0 and the first name is used.
        if (dir.list(drawingFilter) != null) {
            String[] files = dir.list(drawingFilter);
            for (String f : files) {
                c = Math.max(c, Integer.parseInt(f.substring("Drawing.".length(), f.length() - ".png".length())));
            }
        } else {
            c = 0;
        }

        return new File(dir, "Drawing." + String.format("%03d", ++c) + ".png");
    }

    /**
     * Image of the overlay at overlayIndex; loadOverlay replaces it on every overlay change, and
     * its valid or invalid callback opens overlayLock.
     */
    private BitmapWrapper overlayWrapper = null;

    /**
     * Brush stamp image; changeBrush and setBrushImage destroy and replace it, and its valid
     * callback recomputes brushMatrix for the new dimensions.
     */
    private BitmapWrapper brushWrapper = null;

    /**
     * Saved drawing for the current overlay index; it exists only between loadPersisted and
     * applyPersisted, which draws it and then destroys it.
     */
    private BitmapWrapper persistedWrapper = null;

    /**
     * Starting image for an overlay that has no saved drawing yet; applyDefaultOverlay draws it
     * onto the canvas and then destroys it.
     */
    private BitmapWrapper defaultOverlayWrapper = null;

    /**
     * Position in the description's overlay list; it also keys persistedDrawings, and it changes
     * only through changeOverlay with wrapping.
     */
    private int overlayIndex = 0;

    private boolean snapshotSaved = false;

    /**
     * Set by every invalidateRegion, so any stroke, fill or clear marks the drawing as unsaved. It
     * is cleared only at the end of a persistDrawing worker, and onUnload and changeOverlay
     * persist only while it is set.
     */
    private boolean dirty = false;

    /**
     * Overlay pixels whose alpha (0 to 255) is below this value are fillable. The value is -1 when
     * the description has no overlays, which makes no pixel fillable.
     */
    private float alphaTolerance;

    /**
     * Scratch pair reused by mapToImage and drawStroke so that touch handling allocates nothing
     * per event.
     */
    private float[] pointBuffer = new float[2];

    /**
     * Last touch position in drawing-bitmap pixels, written by mapToImage and read by every stroke
     * and fill method.
     */
    private Constants.Point currentPoint = new Constants.Point();

    /**
     * Image-space bounds of the last stroke segment; invalidateRegion maps it to view space in
     * place, so it must be rebuilt before each use.
     */
    private RectF dirtyRect = new RectF();

    /**
     * Row-major ARGB copy of a bitmap, indexed y * width + x. readPixels allocates it only when it
     * is null, and releaseBitmaps drops it so the next read sizes it for the new bitmap.
     */
    private int[] pixels = null;

    private Bitmap drawingBitmap = null;

    /**
     * Stays null whenever drawingBitmap is missing, and the stroke methods return early in that
     * case.
     */
    private Canvas drawingCanvas = null;

    /**
     * Inverse of drawingView's image matrix, recomputed on every touch because FIT_CENTER scaling
     * depends on the current view size.
     */
    private Matrix inverseMatrix = new Matrix();

    /**
     * The SRC_IN color filter keeps the brush image's alpha shape but replaces its color with the
     * current color.
     */
    private Paint brushPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Scales the brush image to brush size and holds the last stamp position as its translation;
     * drawStroke reads that translation back as the start of the next segment.
     */
    private Matrix brushMatrix = new Matrix();

    /**
     * Per-stamp copy of brushMatrix with rotation, size scatter and centering added, so
     * brushMatrix itself keeps only scale and position.
     */
    private Matrix stampMatrix = new Matrix();

    private static final Matrix identityMatrix = new Matrix();

    /**
     * For assisted brushes, an opaque-white mask of the fillable region where the stroke began,
     * created by prepareAssist and used to clip strokes to that region.
     */
    private Bitmap assistBitmap = null;

    /**
     * DST_IN keeps layer pixels only where the assist mask is opaque.
     */
    private Paint assistPaint = new Paint();

    /**
     * Composites the saveLayer layer back onto the drawing; changeBrush sets it to DST_OUT for an
     * assisted eraser.
     */
    private Paint layerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Indexed [x][y], with the overlay's size, and true where the overlay pixel is transparent
     * enough to be painted by floodFill.
     */
    private boolean[][] fillableMask;

    private int color;

    private ImageView drawingView;

    private ImageView overlayView;

    private FrameLayout container;

    private Animation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);

    private Animation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);

    /**
     * FILL, BRUSH or ERASER; it starts from the description and changes through draw actions, and
     * getTool exposes it to callers.
     */
    private Tool tool;

    private Brush brush;

    /**
     * Non-null while a snapshot is being written; saveSnapshot uses this to refuse a second one.
     */
    private SnapshotTask snapshotTask = null;

    /**
     * The most recently started background thread; each new worker overwrites it, and releaseLocks
     * interrupts only this one.
     */
    private Thread workerThread = null;

    /**
     * Every gate except loadLock starts held. animationLock opens at fade-out end and persistLock
     * when a persist finishes. persistedLoadLock, overlayLock and defaultOverlayLock open from
     * bitmap callbacks. canvasLock opens once the drawing bitmap is set on the view. loadLock
     * starts free and keeps loading and persisting apart: it is taken before either runs and
     * released at fade-in end or persist end.
     */
    private Lock animationLock = new BooleanLock(true), persistLock = new BooleanLock(true),
            persistedLoadLock = new BooleanLock(true), overlayLock = new BooleanLock(true), defaultOverlayLock = new BooleanLock(true),
            canvasLock = new BooleanLock(true), loadLock = new BooleanLock(false);

    /**
     * Maps overlay index to the saved PNG path. It is filled only in onPreload and only for
     * persistent descriptions, so hasPersistedDrawing tests isPersistent before touching it.
     */
    @SuppressLint("UseSparseArrays")
    private Map<Integer, String> persistedDrawings;

    private SensorManager sensorManager;

    /**
     * Seed stack for floodFill: push stores a coordinate pair through apply, which reuses an
     * existing Point when one is handed in and allocates only when the element is null. The two
     * counters are only incremented here.
     */
    private HistoryQueue<Point, Integer> floodQueue = new HistoryQueue<Point, Integer>(new HistoryQueue.Operation<Point, Integer>() {
        int updates = 0, creations = 0;

        @Override
        public Point apply(Point element, Integer... args) {
            if (element != null) {
                updates++;
                element.set(args[0], args[1]);
            } else {
                creations++;
                element = new Point(args[0], args[1]);
            }
            return element;
        }
    });

    /**
     * Created in the constructor with this element and returned as the element's gesture handler.
     */
    private DrawGestureHandler eventListener;

    @Override
    public LayoutElementGestureHandler<?> getEventWellListener() {
        return eventListener;
    }

    /**
     * Views are built before the gesture handler so the handler's target already has its image
     * views.
     */
    public LEDraw(Context context) {
        super(context);
        initViews();
        eventListener = new DrawGestureHandler(this);
    }

    /**
     * overlayView is added after drawingView, so it draws above the paint in the FrameLayout. Both
     * use FIT_CENTER, so equal-size bitmaps line up pixel for pixel under the same image matrix.
     * fillAfter on the fade-out keeps the container transparent after it ends, until
     * onAnimationEnd hides it.
     */
    private void initViews() {
        // Fade out when switching overlays
        fadeOutAnimation.setInterpolator(new LinearInterpolator());
        fadeOutAnimation.setAnimationListener(this);
        fadeOutAnimation.setDuration(250);
        fadeOutAnimation.setFillAfter(true);
        fadeOutAnimation.setFillEnabled(true);
        // Fade in once the content is loaded
        fadeInAnimation.setInterpolator(new LinearInterpolator());
        fadeInAnimation.setAnimationListener(this);
        fadeInAnimation.setDuration(250);

        container = new FrameLayout(getContext());
        container.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        drawingView = new ImageView(getContext());
        drawingView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        drawingView.setScaleType(ScaleType.FIT_CENTER);

        overlayView = new ImageView(getContext());
        overlayView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        overlayView.setScaleType(ScaleType.FIT_CENTER);

        container.addView(drawingView);
        container.addView(overlayView);
        addView(container);
    }

    /**
     * Reads the starting tool, brush, color and tolerance, prepares both paints, begins preloading
     * the brush image and fetches the saved-drawing paths. The element reports Loading until a
     * loader later reports Loaded.
     */
    @Override
    public void onPreload() {
        alphaTolerance = _layoutElementDescription.getOverlays().size() > 0 ? _layoutElementDescription.getOverlay(overlayIndex).getAlphaTolerance()
                : -1;
        color = _layoutElementDescription.getDefaultColor();
        tool = _layoutElementDescription.getTool();
        brush = _layoutElementDescription.getBrush();

        brushPaint.setColorFilter(new PorterDuffColorFilter(color, Mode.SRC_IN));
        assistPaint.setXfermode(new PorterDuffXfermode(Mode.DST_IN));
        setLoadContentState(Status.LoadState.Loading);

        // A brush without its own image falls back to the engine's default brush drawable.
        if (_layoutElementDescription.getBrush().getImage() != null) {
            brushWrapper = new BitmapWrapper(getContext(), _layoutElementDescription.getBrush().getImage().getAbsoluteFilePath(), this);
        } else {
            brushWrapper = new BitmapWrapper(getContext(), EngineResources.DrawableIds.afdpreaderengine_simpledraw_brush, this);
        }
        brushWrapper.preload();
        if (_layoutElementDescription.getBrush() != null) {
            changeBrush(_layoutElementDescription.getBrush());
        }

        // Load persisted drawings
        if (_layoutElementDescription.isPersistent()) {
            // Only persistent elements fetch saved paths; for others persistedDrawings stays null.
            persistedDrawings = ReaderStateManager.getCurrent().getOverlayDraws(_layoutElementDescription.getID());
        }
    }

    /**
     * releaseLocks interrupts any earlier worker and puts every gate back into the held state. If
     * loadLock is free, loadContent runs right away on the calling thread. Otherwise a pending
     * persist or fade still owns it, and a worker waits and then loads. In both cases loadLock
     * stays held until the fade-in ends.
     */
    @Override
    public void onLoad() {
        releaseLocks();
        brushWrapper.load();
        if (loadLock.tryLock()) {
            loadContent();
        } else {
            workerThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        loadLock.lockInterruptibly();
                        loadContent();
                        workerThread = null;
                    } catch (InterruptedException e) {
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            workerThread.start();
        }
    }

    /**
     * The color-pick listener added here is removed in onUnload, so color changes only reach a
     * started element.
     */
    @Override
    public void onStart() {
        DispatchListenersManager.getInstance().addListener(ColorPickListener.class, this);
        if (_layoutElementDescription.eraseWhenShaked()) {
            sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
            shakeDetector = new ShakeDetector(LEDraw.this);
            shakeDetector.start(sensorManager);
        }

        drawingView.postInvalidate();

    }

    /**
     * Nothing is released on pause; onActivityPause handles the activity case through onUnload.
     */
    @Override
    public void onPause() {
    }

    /**
     * Frees the overlay, brush and assist bitmaps, and saves an unsaved drawing before dropping
     * it. The save waits for loadLock when a load still holds it, and persistDrawing(true)
     * recycles the drawing bitmap once the PNG is written.
     */
    @Override
    public void onUnload() {
        releaseLocks();

        if (_layoutElementDescription.eraseWhenShaked() && shakeDetector != null) {
            shakeDetector.stop();
        }

        if (hasOverlay() && overlayWrapper != null) {
            overlayWrapper.unload();
        }
        if (brushWrapper != null) {
            brushWrapper.unload();
        }
        recycleAssist();

        if (dirty) {
            if (loadLock.tryLock()) {
                persistDrawing(true);
            } else {
                workerThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            loadLock.lockInterruptibly();
                            persistDrawing(true);
                            workerThread = null;
                        } catch (InterruptedException e) {
                            return;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                workerThread.start();
            }
        }

        // Dropped here and rebuilt by loadOverlayMask on the next load.
        fillableMask = null;
        DispatchListenersManager.getInstance().removeListener(ColorPickListener.class, this);
    }

    @Override
    public void onDestroy() {
        if (overlayWrapper != null)
            overlayWrapper.destroy();
        if (brushWrapper != null)
            brushWrapper.destroy();
    }

    /**
     * Clearing snapshotSaved first makes the matching onActivityResume do a full reload, since
     * onUnload has just freed the bitmaps.
     */
    @Override
    public void onActivityPause() {
        snapshotSaved = false;
        onUnload();
    }

    @Override
    public void onActivityResume() {
        // A resume with no pause since the snapshot skips the reload; onActivityPause clears the
        // flag so a real pause always reloads.
        if (snapshotSaved) {
            snapshotSaved = false;
        } else {
            onLoad();
        }
    }

    /**
     * Matches the wrapper by identity, so a callback from a wrapper that has since been replaced
     * opens no gate; a brush callback recomputes the brush scale instead.
     */
    @Override
    public void onValidBitmap(BitmapWrapper wrapper, Bitmap uiImage) {
        if (wrapper == overlayWrapper) {
            overlayLock.unlock();
        } else if (wrapper == persistedWrapper) {
            persistedLoadLock.unlock();
        } else if (wrapper == defaultOverlayWrapper) {
            defaultOverlayLock.unlock();
        } else if (wrapper == brushWrapper) {
            updateBrushMatrix();
        }
    }

    /**
     * A BitmapUnloadedException comes from an unload, so the gate stays held and the worker
     * waiting on it is left for releaseLocks to interrupt. Any other failure opens the gate so the
     * worker continues without that image. A failed overlay also blanks overlayView and frees the
     * drawing bitmaps.
     */
    @Override
    public void onInvalidBitmap(BitmapWrapper wrapper, Throwable exception) {
        if (wrapper == overlayWrapper) {

            if (!(exception instanceof BitmapUnloadedException)) {
                Log.d("LEDraw", "Unable to load overlay!");
                overlayLock.unlock();
            }
            overlayView.setImageDrawable(new ColorDrawable(android.R.color.transparent));
            releaseBitmaps();

        } else if (wrapper == persistedWrapper) {

            if (!(exception instanceof BitmapUnloadedException)) {
                Log.d("LEDraw", "Unable to load persistence!");
                persistedLoadLock.unlock();
            }

        } else if (wrapper == defaultOverlayWrapper) {

            if (!(exception instanceof BitmapUnloadedException)) {
                Log.d("LEDraw", "Unable to load persistence!");
                defaultOverlayLock.unlock();
            }

        } else if (wrapper == brushWrapper) {
            if (!(exception instanceof BitmapUnloadedException))
                Log.d("LEDraw", "Unable to load brush!");
        }
    }

    /**
     * Pickers broadcast on numbered channels; only the channel configured in the description
     * changes this element's color.
     */
    @Override
    public void onColorPicked(int channel, int newColor) {
        if (_layoutElementDescription.getColorChannel() == channel) {
            setColor(newColor);
        }
    }

    /**
     * A new filter object is built because the paint keeps the filter with its fixed color.
     */
    public void setColor(int color) {
        this.color = color;
        brushPaint.setColorFilter(new PorterDuffColorFilter(this.color, Mode.SRC_IN));
    }

    /**
     * The container is made visible as the fade-in starts, since loadOverlay hides it before
     * loading.
     */
    @Override
    public void onAnimationStart(Animation animation) {
        super.onAnimationStart(animation);

        if (animation == fadeInAnimation) {
            container.setVisibility(VISIBLE);
        }
    }

    /**
     * The end of the fade-out opens animationLock for the changeOverlay worker. The end of the
     * fade-in resets both animations so hasStarted is false again, which changeOverlay requires,
     * and then releases loadLock to finish the load.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        super.onAnimationEnd(animation);
        if (animation == fadeOutAnimation) {
            container.setVisibility(INVISIBLE);
            animationLock.unlock();
        } else if (animation == fadeInAnimation) {
            container.clearAnimation();

            fadeInAnimation.reset();
            fadeInAnimation.setStartTime(-1);

            fadeOutAnimation.reset();
            fadeOutAnimation.setStartTime(-1);

            loadLock.unlock();
        }
    }

    @Override
    public void onShake() {
        clearDrawing();
    }

    /**
     * Posted to the handler so the DrawActionTask is built and executed on the UI thread; its
     * results come back through onActionResult.
     */
    public void executeAction(final AveGenAction action) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                DrawActionTask drawActionTask = new DrawActionTask(LEDraw.this, action);
                drawActionTask.setListener(LEDraw.this);
                drawActionTask.execute();
            }
        };
        _handler.post(runnable);
    }

    @Override
    public void onGenAction(View view, AveGenAction action) {
        executeAction(action);
    }

    /**
     * Only the first DrawAction of the result is applied, and an empty result is logged and
     * dropped.
     */
    @Override
    public void onActionResult(AveGenAction action, List<DrawAction> result) {
        if (result.size() == 0) {
            Log.d("LEDraw", "Received invalid action, ignoring.");
            return;
        }

        DrawAction drawAction = result.iterator().next();
        switch (drawAction.getType()) {
        case CHANGE_COLOR:
            changeColor(drawAction.getColor());
            break;

        case CHANGE_BRUSH:
            useBrush(drawAction.getBrush());
            break;

        case ERASER:
            useEraser(drawAction.getBrush());
            break;

        case FILL:
            useFillTool();
            break;
        case NEXT:
            selectNext();
            break;

        case PREVIOUS:
            selectPrevious();
            break;

        case SNAPSHOT:
            saveSnapshot(drawAction);
            break;

        case CHOOSE_OVERLAY:
            switchOverlay(drawAction.getOverlayIndex());
            break;
        case RESET:
            clearDrawing();
            break;

        case RESET_ALL:
            resetAll();
            break;

        default:
            break;
        }
    }

    private void changeColor(int color) {
        setColor(color);
    }

    private void selectPrevious() {
        changeOverlay(-1);
    }

    private void selectNext() {
        changeOverlay(1);
    }

    private void useFillTool() {
        tool = Tool.FILL;
    }

    /**
     * The tool is set before changeBrush because changeBrush picks the eraser compositing mode
     * from the current tool.
     */
    private void useEraser(Brush newBrush) {
        tool = Tool.ERASER;
        changeBrush(newBrush);
    }

    /**
     * With the tool set to BRUSH, changeBrush clears any eraser mode left on the paints.
     */
    private void useBrush(Brush newBrush) {
        tool = Tool.BRUSH;
        changeBrush(newBrush);
    }

    /**
     * A request made while a snapshot is still being written is ignored.
     */
    private void saveSnapshot(DrawAction action) {
        if (snapshotTask == null) {
            snapshotTask = new SnapshotTask(action);
            snapshotTask.execute();
        }
    }

    /**
     * Erasing to 0 makes every pixel transparent; invalidateRegion then marks the drawing dirty so
     * the cleared state gets persisted.
     */
    private void clearDrawing() {
        if (drawingBitmap != null) {
            drawingBitmap.eraseColor(0);
            invalidateRegion(null);
        }
    }

    /**
     * Deletes every stored drawing for this element and empties the path map, so no overlay index
     * reloads an old drawing afterwards.
     */
    private void resetAll() {
        clearDrawing();
        ReaderStateManager.getCurrent().deleteDraws(_layoutElementDescription.getID());
        if (hasPersistedDrawing()) {
            persistedDrawings.clear();
        }
    }

    /**
     * Turns an absolute index into a step for changeOverlay; for example, going from index 1 to
     * index 3 passes a delta of 2.
     */
    private void switchOverlay(int newOverlayIndex) {
        if (newOverlayIndex != overlayIndex)
            changeOverlay(newOverlayIndex - overlayIndex);
    }

    /**
     * The old wrapper is destroyed before replacement so its bitmap is released and its callbacks
     * no longer match brushWrapper.
     */
    public void setBrushImage(int resourceId) {
        if (brushWrapper != null)
            brushWrapper.destroy();
        brushWrapper = new BitmapWrapper(getContext(), resourceId, this);
        brushWrapper.load();
    }

    public Tool getTool() {
        return tool;
    }

    /**
     * Handles a single tap in fill mode. With an overlay, taps outside its pixels are dropped and
     * the fill runs on a background task, then redraws the whole view. Without one, the entire
     * bitmap is painted in the current color.
     */
    public void paintDot(Constants.Point point) {
        mapToImage(point);
        // Taps outside the overlay bounds, including the edge at width or height, are ignored.
        if (hasOverlay() && overlayWrapper.loaded()
                && (currentPoint.x < 0 || currentPoint.x >= overlayWrapper.get().getWidth() || currentPoint.y < 0 || currentPoint.y >= overlayWrapper
                        .get().getHeight())) {
            return;
        }
        if (hasOverlay()) {
            if (overlayWrapper.loaded() && drawingBitmap != null) {
                // The seed is truncated toward zero, so an image point of (10.7, 3.2) fills from
                // pixel (10, 3).
                final int seedX = (int) currentPoint.x, seedY = (int) currentPoint.y;
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        floodFill(drawingBitmap, color, seedX, seedY);
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        invalidateRegion(null);
                    }
                }.execute();
            }
        } else {
            drawingBitmap.eraseColor(color);
            invalidateRegion(null);
        }
    }

    /**
     * Starts a stroke and returns true only when the brush image is ready. It positions
     * brushMatrix at the touch point so that extendStroke interpolates from there.
     */
    public boolean beginStroke(Constants.Point point) {
        if (drawingCanvas == null) {
            return false;
        }
        mapToImage(point);

        boolean ok = false;
        // Without an overlay any point is accepted; with one, the point must fall inside the
        // loaded overlay's bounds.
        if (!hasOverlay() || (overlayWrapper.loaded() && currentPoint.x >= 0 && currentPoint.x < overlayWrapper.get().getWidth() && currentPoint.y > 0 && currentPoint.y < overlayWrapper.get().getHeight())) {
            ok = updateBrushMatrix();
            brushMatrix.postTranslate((float) currentPoint.x, (float) currentPoint.y);
        }

        // The assist mask is rebuilt only when the start point lies outside the current mask
        // (alpha 0) or no mask exists, so strokes restarted in the same region reuse it.
        if (brush.isAssisted() && overlayWrapper != null) {
            if (currentPoint.x >= 0 && currentPoint.y >= 0 && currentPoint.x < drawingBitmap.getWidth()
                    && currentPoint.y < drawingBitmap.getHeight()
                    && (assistBitmap == null || Color.alpha(assistBitmap.getPixel((int) currentPoint.x, (int) currentPoint.y)) == 0)) {
                prepareAssist((int) currentPoint.x, (int) currentPoint.y);
            }
        }
        return ok;
    }

    /**
     * Each move stamps copies of the brush from the previous stamp position toward the new point,
     * then redraws only the affected rectangle.
     */
    public void extendStroke(Constants.Point point) {
        if (drawingCanvas == null) {
            return;
        }

        mapToImage(point);
        drawStroke(drawingCanvas, (int) currentPoint.x, (int) currentPoint.y, true);
        invalidateRegion(dirtyRect);
    }

    public void invalidateAll() {
        invalidateRegion(null);
    }

    /**
     * updateBrushMatrix resets the translation, so the final stamp lands exactly on the release
     * point instead of continuing the interpolated path.
     */
    public void finishStroke(Constants.Point point) {
        if (drawingCanvas == null) {
            return;
        }

        mapToImage(point);
        updateBrushMatrix();

        brushMatrix.postTranslate((float) currentPoint.x, (float) currentPoint.y);

        drawStroke(drawingCanvas, (int) currentPoint.x, (int) currentPoint.y, false);
        invalidateRegion(dirtyRect);
    }

    /**
     * Interrupts the last worker, then unlocks and relocks each gate so that every one ends held
     * and ready for the next load; loadLock is left untouched.
     */
    private void releaseLocks() {
        if (workerThread != null) {
            workerThread.interrupt();
            workerThread = null;
        }

        animationLock.unlock();
        persistLock.unlock();
        persistedLoadLock.unlock();
        overlayLock.unlock();
        defaultOverlayLock.unlock();
        canvasLock.unlock();

        animationLock.lock();
        persistLock.lock();
        persistedLoadLock.lock();
        overlayLock.lock();
        defaultOverlayLock.lock();
        canvasLock.lock();
    }

    /**
     * A null region redraws the whole view. Otherwise the image-space rectangle is mapped to view
     * space in place and only that part is redrawn. postInvalidate may be called from background
     * threads.
     */
    private void invalidateRegion(RectF region) {
        dirty = true;

        if (region == null) {
            drawingView.postInvalidate();
        } else {
            drawingView.getImageMatrix().mapRect(region);
            drawingView.postInvalidate((int) region.left, (int) region.top, (int) region.right, (int) region.bottom);
        }
    }

    /**
     * Starts the overlay or blank loader, whose worker waits on the gates, and then starts the
     * saved-drawing or default-image load whose callbacks open those gates.
     */
    private void loadContent() {
        if (hasOverlay())
            loadOverlay();
        else
            loadBlank();
        if (hasPersistedDrawing()) {
            loadPersisted();
        } else if (hasDefaultOverlay()) {
            loadDefaultOverlay();
        }

        if (brushWrapper != null) {
            brushWrapper.load();
        }
    }

    /**
     * Maps a view touch point into drawing-bitmap pixels. For example, if the image matrix scales
     * by 0.5 and shifts right by 20, view point (120, 40) becomes image point ((120 - 20) / 0.5,
     * 40 / 0.5) = (200, 80).
     */
    private void mapToImage(Constants.Point point) {
        drawingView.getImageMatrix().invert(inverseMatrix);

        pointBuffer[0] = (float) point.x;
        pointBuffer[1] = (float) point.y;
        inverseMatrix.mapPoints(pointBuffer);
        currentPoint.x = pointBuffer[0];
        currentPoint.y = pointBuffer[1];
    }

    /**
     * Java's % keeps the sign of the dividend, so negatives are shifted up: -1 with 3 overlays
     * gives 2, and 4 gives 1. A total of 0 would divide by zero, but changeOverlay calls this only
     * with more than one overlay.
     */
    private int wrapIndex(int index, int total) {
        index = index % total;
        if (index < 0)
            index += total;
        return index;
    }

    private boolean hasOverlay() {
        return _layoutElementDescription.getOverlays().size() > 0 && _layoutElementDescription.getOverlay(overlayIndex).getImage() != null;
    }

    /**
     * Switches overlays by a relative step. It forces the fade and persist gates into the held
     * state and saves the current drawing under the old index. A worker then waits for the
     * fade-out, and for the save when there was one, before loading the new overlay.
     */
    private void changeOverlay(int delta) {
        animationLock.tryLock();
        persistLock.tryLock();
        setLoadContentState(Status.LoadState.Loading);
        // Captured before persistDrawing can clear dirty, because the worker must know whether to
        // wait for that save.
        final boolean wasDirty = dirty;

        // On API levels below 14 both views are blanked right away instead of relying on the fade.
        if (android.os.Build.VERSION.SDK_INT < 14) {
            // Clean up the UI immediately
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    overlayView.setImageDrawable(new ColorDrawable(android.R.color.transparent));
                    drawingView.setImageDrawable(new ColorDrawable(android.R.color.transparent));
                }
            });
        }

        // With one overlay or a fade already running, nothing is switched.
        if (_layoutElementDescription.getOverlays().size() > 1 && !fadeOutAnimation.hasStarted()) {
            if (dirty) {
                // persistDrawing captures overlayIndex on entry, so the drawing is saved under the
                // old index even though the index changes on the next line.
                persistDrawing(false);
            }

            overlayIndex = wrapIndex(overlayIndex + delta, _layoutElementDescription.getOverlays().size());
            alphaTolerance = _layoutElementDescription.getOverlay(overlayIndex).getAlphaTolerance();

            // The persisted or default image load starts before loadOverlay, so its callback can
            // open the gate that loadOverlay's worker waits on.
            workerThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        animationLock.lockInterruptibly();
                        if (wasDirty) {
                            persistLock.lockInterruptibly();
                        }
                        if (hasPersistedDrawing()) {
                            loadPersisted();
                        } else if (hasDefaultOverlay()) {
                            loadDefaultOverlay();
                        }
                        loadOverlay();
                    } catch (InterruptedException e) {
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        workerThread = null;
                    }
                }
            });
            workerThread.start();
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    container.clearAnimation();
                    container.startAnimation(fadeOutAnimation);
                }
            });
        }
    }

    /**
     * Forces the four load gates into the held state and starts a worker that waits for the
     * overlay bitmap. Meanwhile this thread replaces overlayWrapper and starts its load, whose
     * callback opens overlayLock. The worker then builds the mask and drawing bitmap, applies the
     * saved or default image and fades the container in.
     */
    private void loadOverlay() {
        overlayLock.tryLock();
        defaultOverlayLock.tryLock();
        canvasLock.tryLock();
        persistedLoadLock.tryLock();
        _handler.post(new Runnable() {
            @Override
            public void run() {
                setLoadContentState(Status.LoadState.Loading);
            }
        });

        workerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    _handler.post(new Runnable() {
                        @Override
                        public void run() {
                            container.setVisibility(INVISIBLE);
                        }
                    });
                    // Without an overlay image the worker does not wait for overlayLock.
                    if (hasOverlay()) {
                        overlayLock.lockInterruptibly();
                    }
                    // Also recreates the drawing bitmap at the overlay's size, so canvasLock is
                    // waited on next.
                    loadOverlayMask();
                    canvasLock.lockInterruptibly();
                    // A saved drawing takes precedence over the overlay's default image.
                    if (hasPersistedDrawing()) {
                        persistedLoadLock.lockInterruptibly();
                        applyPersisted();
                    } else if (hasDefaultOverlay()) {
                        defaultOverlayLock.lockInterruptibly();
                        applyDefaultOverlay();
                    }
                    // told on the UI thread: the page's listeners of its elements' loading touch views
                    _handler.post(new Runnable() {
                        @Override
                        public void run() {
                            setLoadContentState(Status.LoadState.Loaded);
                            container.setVisibility(VISIBLE);
                            container.clearAnimation();
                            container.startAnimation(fadeInAnimation);
                        }
                    });
                } catch (InterruptedException e) {
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    workerThread = null;
                }
            }
        });
        workerThread.start();

        // The worker has already started but waits on overlayLock, so the wrapper it later reads
        // is the one created below.
        if (overlayWrapper != null) {
            overlayWrapper.destroy();
            overlayWrapper = null;
        }

        if (hasOverlay()) {
            overlayWrapper = new BitmapWrapper(getContext(), _layoutElementDescription.getOverlay(overlayIndex).getImage().getAbsoluteFilePath(),
                    this);
            // Caps the decoded overlay at the element's larger side in pixels to limit memory.
            overlayWrapper.setMaxSize((int) Math.max(getBounds().size.width, getBounds().size.height));
            overlayWrapper.load();

        } else {
            overlayView.setImageDrawable(new ColorDrawable(android.R.color.transparent));
        }
    }

    /**
     * Builds the paint layer and the fill mask from the loaded overlay. Nothing happens while the
     * overlay bitmap is missing.
     */
    private void loadOverlayMask() {
        final Bitmap overlayBitmap = overlayWrapper.get();
        if (overlayBitmap != null) {
            releaseBitmaps();
            createDrawingBitmap();
            // The canvas gate is opened here directly as well as by the UI post in
            // createDrawingBitmap, so the worker continues as soon as the bitmap exists.
            canvasLock.unlock();
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    overlayView.setImageBitmap(overlayBitmap);
                }
            });

            // Array.newInstance with these dimensions yields boolean[width][height], matching the
            // [x][y] indexing used in floodFill.
            final int[] dimensions = new int[] { overlayBitmap.getWidth(), overlayBitmap.getHeight() };
            fillableMask = (boolean[][]) Array.newInstance(boolean.class, dimensions);

            readPixels(overlayBitmap);

            // A pixel is fillable when its alpha is below the overlay's tolerance
            int width = overlayBitmap.getWidth();
            int height = overlayBitmap.getHeight();
            for (int xi = 0; xi < width; xi++) {
                for (int yi = 0; yi < height; yi++) {
                    // >>> 24 extracts the alpha as 0 to 255. For example, with a tolerance of 128,
                    // pixel 0x00000000 (alpha 0) is fillable and pixel 0xFF000000 (alpha 255) is
                    // not.
                    fillableMask[xi][yi] = (pixels[(yi * width) + xi] >>> 24) < alphaTolerance;
                }
            }
        }
    }

    /**
     * Swaps the brush image and sets how the eraser removes paint, based on the current tool.
     */
    private void changeBrush(Brush newBrush) {
        if (newBrush.getImage() == null) {
            Log.d("LEDraw", "changeBrush action: image's brush was null, falling back to default one");
            setBrushImage(EngineResources.DrawableIds.afdpreaderengine_simpledraw_brush);
        } else {
            if (brushWrapper != null)
                brushWrapper.destroy();
            brushWrapper = new BitmapWrapper(getContext(), newBrush.getImage().getAbsoluteFilePath(), this);
            brushWrapper.load();
        }

        // Both modes are reset first so that switching from eraser to brush leaves normal drawing.
        layerPaint.setXfermode(null);
        brushPaint.setXfermode(null);

        // An assisted eraser applies DST_OUT to the whole clipped layer; a plain eraser applies it
        // to each stamp.
        if (tool == Tool.ERASER) {
            if (newBrush.isAssisted()) {
                layerPaint.setXfermode(new PorterDuffXfermode(Mode.DST_OUT));
            } else {
                brushPaint.setXfermode(new PorterDuffXfermode(Mode.DST_OUT));
            }
        }
        brush = newBrush;
    }

    /**
     * Returns false while the brush bitmap is not loaded, starting a reload if the bitmap is
     * missing or recycled. Otherwise it rescales brushMatrix and returns true.
     */
    private boolean updateBrushMatrix() {
        boolean ok = true;
        if (brushMatrix == null || brush == null || !brushWrapper.loaded()) {
            if (brushWrapper.get() == null || brushWrapper.get().isRecycled()) {
                brushWrapper.load();
            }
            ok = false;
        } else {
            int brushWidth = brushWrapper.get().getWidth(), brushHeight = brushWrapper.get().getHeight();
            // setScale also drops any translation, so callers translate afterwards. A 64 by 64
            // brush image with size 32 scales by 0.5 on both axes.
            brushMatrix.setScale((float) brush.getSize() / brushWidth, (float) brush.getSize() / brushHeight);

            // Opacity runs 0 to 1, so 0.5 gives alpha 127 after truncation.
            brushPaint.setAlpha((int) (brush.getOpacity() * 255));
        }
        return ok;
    }

    /**
     * Prepares stampMatrix and the paint alpha for one stamp. One random value in [-1, 1) drives
     * angle, size and opacity scatter together.
     */
    private void stampBrush(float angle) {
        float random = (float) (2 * Math.random() - 1);

        stampMatrix.set(brushMatrix);
        // Tracked rotation + angle disturbance
        stampMatrix.preRotate(brush.getAngle() + angle + random * brush.getAngleScatter() * 360, brushWrapper.get().getWidth() / 2,
                brushWrapper.get().getHeight() / 2);
        // Size disturbance
        if (brush.getSizeScatter() != 0) {
            // For example, size 40, size scatter 0.5 and random 0.4 give factor 1.2 and delta -8.
            // The 4-pixel shift keeps the enlarged stamp centered.
            float factor = (random * brush.getSizeScatter()) + 1;
            float delta = brush.getSize() - (brush.getSize() * factor);

            stampMatrix.preScale(factor, factor);
            stampMatrix.postTranslate(delta / 2, delta / 2);
        }
        // Moves the stamp back by half the brush size so it is centered on the touch point rather
        // than hanging off it.
        stampMatrix.postTranslate(-brush.getSize() / 2, -brush.getSize() / 2);

        // Equals opacity * (1 + random * opacityScatter), capped at 1. For example, opacity 0.8,
        // scatter 0.5 and random 0.6 give 1.04, capped to 1, which is alpha 255.
        float alpha = Math.min(1, (random * brush.getOpacityScatter() * brush.getOpacity()) + brush.getOpacity());
        brushPaint.setAlpha((int) (alpha * 255));
    }

    /**
     * Allocates the paint layer at the overlay's pixel size, or at the element's size when no
     * overlay is loaded. It then paints any camera screenshot onto it and shows it in drawingView.
     */
    private void createDrawingBitmap() {
        releaseBitmaps();

        int width, height;
        if (overlayWrapper != null && overlayWrapper.loaded()) {
            width = overlayWrapper.get().getWidth();
            height = overlayWrapper.get().getHeight();
        } else {
            width = (int) getBounds().size.width;
            height = (int) getBounds().size.height;
        }

        try {
            drawingBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

            if (drawingBitmap != null && !drawingBitmap.isRecycled()) {
                drawingCanvas = new Canvas(drawingBitmap);
            }
            // Apply previous screenshot if it exists
            if (hasPersistedDrawing()) {
                // The screenshot is scaled to cover the whole new bitmap, whatever its original
                // size.
                Bitmap screenShot = loadScreenshot();
                if (screenShot != null && !screenShot.isRecycled()) {
                    drawingCanvas.drawBitmap(screenShot, null, new Rect(0, 0, width, height), new Paint());
                }
            }
        } catch (OutOfMemoryError e) {
            // An out-of-memory failure clears the shared bitmap cache; drawingBitmap may then stay
            // null, and stroke methods return early.
            BitmapCache.getInstance(getContext()).clear();
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Opening canvasLock on the UI thread after setImageBitmap means a waiting worker finds
        // the bitmap already displayed.
        _handler.post(new Runnable() {
            @Override
            public void run() {
                drawingView.setImageBitmap(drawingBitmap);
                canvasLock.unlock();
            }
        });
    }

    /**
     * Loader used when there is no overlay image. The worker starts first and blocks on
     * canvasLock, which createDrawingBitmap, running on this thread after it, opens through its UI
     * post.
     */
    private void loadBlank() {
        canvasLock.tryLock();
        persistedLoadLock.tryLock();
        setLoadContentState(Status.LoadState.Loading);
        workerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    canvasLock.lockInterruptibly();
                    // A persisted drawing takes precedence; otherwise a default overlay is waited
                    // for and applied.
                    if (hasPersistedDrawing()) {
                        persistedLoadLock.lockInterruptibly();
                        applyPersisted();
                    } else if (hasDefaultOverlay()) {
                        defaultOverlayLock.lockInterruptibly();
                        applyDefaultOverlay();
                    }

                    // told on the UI thread: the page's listeners of its elements' loading touch views
                    _handler.post(new Runnable() {
                        @Override
                        public void run() {
                            setLoadContentState(Status.LoadState.Loaded);
                            container.clearAnimation();
                            container.startAnimation(fadeInAnimation);
                        }
                    });
                } catch (InterruptedException e) {
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    workerThread = null;
                }
            }
        });
        workerThread.start();
        // Must come after the worker starts, because it opens the canvasLock the worker waits on.
        createDrawingBitmap();
    }

    /**
     * Frees the drawing, pixel buffer and assist bitmaps. postAndWait detaches the bitmap from
     * drawingView on the UI thread before it is recycled, so the view does not draw a recycled
     * bitmap.
     */
    private void releaseBitmaps() {
        SafeHandler.getInstance().postAndWait(new Runnable() {
            @Override
            public void run() {
                drawingView.setImageDrawable(new ColorDrawable(android.R.color.transparent));
            }
        });
        if (drawingBitmap != null) {
            drawingBitmap.recycle();
            drawingBitmap = null;
            drawingCanvas = null;
        }
        if (pixels != null) {
            pixels = null;
        }
        if (assistBitmap != null) {
            assistBitmap.recycle();
            assistBitmap = null;
        }
    }

    /**
     * Whether a saved PNG path exists for the current overlay index of a persistent element.
     */
    private boolean hasPersistedDrawing() {
        return _layoutElementDescription.isPersistent() && persistedDrawings.get(overlayIndex) != null;
    }

    /**
     * Only starts the load; the wrapper's callback opens persistedLoadLock once the bitmap is
     * ready.
     */
    private void loadPersisted() {
        if (_layoutElementDescription.isPersistent()) {
            String persisted = persistedDrawings.get(overlayIndex);
            if (persisted != null) {
                persistedWrapper = new BitmapWrapper(getContext(), persisted, this);
                persistedWrapper.load();
            }
        }
    }

    /**
     * Scales the saved drawing to fill the canvas, then destroys the wrapper so each overlay
     * switch reloads it from disk. The redraw is delayed by 50 ms.
     */
    private void applyPersisted() {
        if (drawingCanvas != null && persistedWrapper != null && persistedWrapper.loaded()) {
            drawingCanvas.drawBitmap(persistedWrapper.get(), null, new Rect(0, 0, drawingCanvas.getWidth(), drawingCanvas.getHeight()), null);
            drawingView.postInvalidateDelayed(50);
            persistedWrapper.destroy();
            persistedWrapper = null;
        }
    }

    /**
     * The index is captured now because a later overlay switch changes overlayIndex before the
     * thread runs. The store's entry is made now too (a reader closing at once writes its store
     * without waiting), the PNG on the thread.
     */
    private void persistDrawing(final boolean recycleAfterwards) {
        final int index = overlayIndex;
        ReaderStateManager store = ReaderStateManager.getCurrent();
        // saveDraw with null returns the path to write; the result is null when the element is not
        // persistent, has no drawing bitmap or has no current store, and then the worker only
        // releases the gates.
        final String persisted = _layoutElementDescription.isPersistent() && drawingBitmap != null && store != null
                ? store.saveDraw(_layoutElementDescription.getID(), index, null) : null;
        workerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The path map is updated only after the PNG is written, so a failed write adds no
                // entry for that index.
                if (persisted != null) {
                    try {
                        ReaderStateManager.writeBitmap(new File(persisted), drawingBitmap);
                        persistedDrawings.put(index, persisted);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Set only from onUnload, where the bitmap is no longer needed once it is on disk.
                if (recycleAfterwards) {
                    releaseBitmaps();
                }

                // Opens persistLock for a waiting changeOverlay worker and loadLock for a pending
                // onLoad or onUnload worker.
                persistLock.unlock();
                loadLock.unlock();
                dirty = false;
                workerThread = null;
            }
        });
        workerThread.start();
    }

    /**
     * Only starts the load; the callback opens defaultOverlayLock for the loader worker.
     */
    private void loadDefaultOverlay() {
        defaultOverlayWrapper = new BitmapWrapper(getContext(), _layoutElementDescription.getOverlay(overlayIndex).getDefaultImage()
                .getAbsoluteFilePath(), this);
        defaultOverlayWrapper.load();
    }

    private boolean hasDefaultOverlay() {
        // A drawing without overlays (a blank page) has no default overlay either.
        if (_layoutElementDescription.getOverlays().size() == 0) {
            return false;
        }
        // An empty path counts as no default image.
        FileSource defaultOverlay = _layoutElementDescription.getOverlay(overlayIndex).getDefaultImage();
        return defaultOverlay != null && !TextUtils.isEmpty(defaultOverlay.getAbsoluteFilePath());
    }

    private void applyDefaultOverlay() {
        if (drawingCanvas != null && defaultOverlayWrapper != null && defaultOverlayWrapper.loaded()) {
            drawingCanvas.drawBitmap(defaultOverlayWrapper.get(), null, new Rect(0, 0, drawingCanvas.getWidth(), drawingCanvas.getHeight()), null);
            drawingView.postInvalidateDelayed(50);
            defaultOverlayWrapper.destroy();
            defaultOverlayWrapper = null;
        }
    }

    /**
     * Builds the mask for an assisted stroke: a bitmap of the drawing's size, transparent except
     * for the fillable region containing the seed, which is filled opaque white using the
     * overlay's fillable mask.
     */
    private void prepareAssist(int seedX, int seedY) {
        if (assistBitmap == null) {
            assistBitmap = Bitmap.createBitmap(drawingBitmap.getWidth(), drawingBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        } else {
            assistBitmap.eraseColor(0);
        }

        floodFill(assistBitmap, 0xffffffff, seedX, seedY);
    }

    private void recycleAssist() {
        if (assistBitmap != null) {
            assistBitmap.recycle();
            assistBitmap = null;
        }
    }

    /**
     * The buffer is allocated only when null; releaseBitmaps drops it whenever bitmap sizes may
     * change, and the assist mask and drawing bitmap share one size.
     */
    private void readPixels(Bitmap bitmap) {
        if (pixels == null) {
            pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        }

        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
    }

    /**
     * Writes the whole pixels buffer back in one call after a fill.
     */
    private void setPixels(Bitmap bitmap) {
        bitmap.setPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
    }

    // Scanline flood fill limited to the fillable pixels of the overlay
    private synchronized void floodFill(Bitmap bitmap, int newColor, int seedX, int seedY) {
        assert overlayWrapper != null;

        // The method is synchronized on this element, so a fill from paintDot's background task
        // and one from prepareAssist run one at a time over the shared pixels buffer and
        // floodQueue.
        final int w = bitmap.getWidth(), h = bitmap.getHeight();
        readPixels(bitmap);
        int x, xp, yp, yBelow, yAbove;
        boolean canHopBelow, canHopAbove;

        floodQueue.clear();
        floodQueue.push(seedX, seedY);

        while (!floodQueue.isEmpty()) {
            Point seed = floodQueue.undo();
            xp = seed.x;
            yp = seed.y;
            yBelow = yp + 1;
            yAbove = yp - 1;
            // Seeds that are not fillable or already hold the new color are skipped, which stops
            // pixels from being seeded again.
            if (!(fillableMask[xp][yp] && pixels[(yp * w) + xp] != newColor))
                continue;

            // Move left while pixels are fillable
            x = xp;
            while (x > 0 && fillableMask[x][yp]) {
                --x;
            }

            // Move right while pixels are fillable
            while (xp < w && fillableMask[xp][yp]) {
                ++xp;
            }

            // x stops on the first non-fillable pixel to the left and xp on the first to the
            // right, and that right pixel is included as well. So the one-pixel outline on both
            // sides is colored too. For example, if pixels 5 to 9 are fillable and 4 and 10 are
            // not, pixels 4 to 10 get the color.
            if (xp < w) {
                ++xp;
            }

            // Each contiguous fillable run in the next row or the row above gets only one seed; a
            // non-fillable pixel ends the run and allows a new seed.
            canHopBelow = true;
            canHopAbove = true;

            // Apply color to pixels going horizontally
            // And mark seeds for top/bottom filling
            while (x != xp) {
                pixels[(yp * w) + x] = newColor;

                // Rows below h and above 0 are skipped, so the fill stops at the bitmap edges.
                if (yBelow < h) {
                    if (fillableMask[x][yBelow]) {
                        if (canHopBelow && pixels[(yBelow * w) + x] != newColor) {
                            // Mark seed below
                            canHopBelow = false;
                            floodQueue.push(x, yBelow);
                        }
                    } else {
                        canHopBelow = true;
                        // Color the border pixel directly
                        pixels[(yBelow * w) + x] = newColor;
                    }
                }

                if (yAbove >= 0) {
                    if (fillableMask[x][yAbove]) {
                        if (canHopAbove && pixels[(yAbove * w) + x] != newColor) {
                            // Mark seed above
                            canHopAbove = false;
                            floodQueue.push(x, yAbove);
                        }
                    } else {
                        canHopAbove = true;
                        // Color the border pixel directly
                        pixels[(yAbove * w) + x] = newColor;
                    }
                }

                x++;
            }
        }
        // The colored pixels reach the bitmap only here, once the whole region is done.
        setPixels(bitmap);
    }

    /**
     * Stamps the brush either along the segment from the last stamp to (x, y) or once at (x, y),
     * and records the touched area in dirtyRect. For assisted brushes the stamps go into a layer
     * that is clipped by the assist mask before restore merges it back.
     */
    private void drawStroke(Canvas canvas, int x, int y, boolean interpolate) {
        if (!brushWrapper.loaded()) {
            return;
        }

        // The brush stamps go into this offscreen layer so that the assist mask can later clip
        // them before they reach the drawing.
        if (brush.isAssisted() && overlayWrapper != null) {
            canvas.saveLayer(null, layerPaint, 12);
        }

        // Mapping the origin through brushMatrix yields its translation, which is the position of
        // the previous stamp.
        if (interpolate) {
            pointBuffer[0] = 0;
            pointBuffer[1] = 0;
            brushMatrix.mapPoints(pointBuffer);

            float distanceX = x - pointBuffer[0];
            float distanceY = y - pointBuffer[1];
            float length = (float) Math.sqrt(distanceX * distanceX + distanceY * distanceY);
            // For example, from (10, 10) to (40, 50) with step 10: the length is 50, count is 5
            // and each stamp moves by (6, 8). A zero length gives count 0, so no stamps are drawn.
            float dp = brush.getStep() / length;
            int count = (int) (length / brush.getStep());
            float angle = 0;

            if (brush.isAngleTracked()) {
                if (distanceX == 0) {
                    if (distanceY > 0)
                        angle = 90;
                    else
                        angle = -90;
                } else {
                    // atan of the absolute ratio gives a 0 to 90 degree angle, which the branches
                    // below place in the right quadrant. For example, dx = -30 and dy = 40 give
                    // 53.13, then 180 - 53.13 = 126.87.
                    angle = (float) Math.toDegrees(Math.atan(Math.abs(distanceY) / Math.abs(distanceX)));
                    if ((distanceX < 0) && (distanceY >= 0)) {
                        // Bottom-left (screen coordinates)
                        angle = 180 - angle;
                    } else if ((distanceX < 0) && (distanceY < 0)) {
                        // Top-left
                        angle = 180 + angle;
                    } else if ((distanceX > 0) && (distanceY < 0)) {
                        // Top-right
                        angle = -angle;
                    }
                }
            }

            // The margin is twice the brush size, leaving room for rotation and size scatter
            // around the segment ends.
            dirtyRect.left = Math.min(pointBuffer[0], x) - brush.getSize() * 2;
            dirtyRect.top = Math.min(pointBuffer[1], y) - brush.getSize() * 2;
            dirtyRect.right = Math.max(pointBuffer[0], x) + brush.getSize() * 2;
            dirtyRect.bottom = Math.max(pointBuffer[1], y) + brush.getSize() * 2;

            // The remaining distance shorter than one step is not stamped; the next segment starts
            // from the last stamp, so spacing stays even.
            for (int i = 0; i < count; i++) {
                brushMatrix.postTranslate(dp * distanceX, dp * distanceY);
                stampBrush(angle);
                canvas.drawBitmap(brushWrapper.get(), stampMatrix, brushPaint);
            }
        } else {
            // A single stamp only needs its own size around the point.
            dirtyRect.left = x - brush.getSize();
            dirtyRect.top = y - brush.getSize();
            dirtyRect.right = x + brush.getSize();
            dirtyRect.bottom = y + brush.getSize();

            stampBrush(0);
            canvas.drawBitmap(brushWrapper.get(), stampMatrix, brushPaint);
        }

        // DST_IN against the assist mask removes layer pixels outside the start region; restore
        // then merges the layer through layerPaint.
        if (brush.isAssisted() && overlayWrapper != null) {
            canvas.drawBitmap(assistBitmap, identityMatrix, assistPaint);
            canvas.restore();
        }
    }

    /**
     * Creates missing parent folders and an empty file; a creation failure is ignored and the File
     * is returned either way.
     */
    private File ensureFile(String path) {
        File f = new File(path);
        if (!f.exists()) {
            try {
                f.getParentFile().mkdirs();
                f.createNewFile();
            } catch (IOException e) {
                // ignored
            }
        }

        return f;
    }

    /**
     * Builds the two target paths as <persistence dir>/LEDraw/<element ID><ratio>.jpg, so ID d1
     * with ratio 0.75 gives d10.75.jpg. It stores them under the keys that loadScreenshot reads
     * and passes the ratios and paths to the camera activity.
     */
    private Intent buildCameraIntent(float verticalRatio, float horizontalRatio) {
        ReaderPersistenceStore persistenceStore = ReaderPersistenceStore.getInstance(getContext());
        String verticalLayoutElementImagePath = persistenceStore.getPersistenceDirectory() + File.separator + "LEDraw" + File.separator
                + getLayoutElementDescription().getID() + verticalRatio + ".jpg";
        String horizontalLayoutElementImagePath = persistenceStore.getPersistenceDirectory() + File.separator + "LEDraw" + File.separator
                + getLayoutElementDescription().getID() + horizontalRatio + ".jpg";
        ensureFile(verticalLayoutElementImagePath);
        ensureFile(horizontalLayoutElementImagePath);

        // Storing the paths before the capture lets loadScreenshot find the photos on a later
        // load.
        LayoutElementStore.getInstance(getContext()).setLayoutElementValue(_layoutElementDescription.getID(), "vertical_screenshot_path",
                verticalLayoutElementImagePath);
        LayoutElementStore.getInstance(getContext()).setLayoutElementValue(_layoutElementDescription.getID(), "horizontal_screenshot_path",
                horizontalLayoutElementImagePath);

        Intent intent = new Intent(getContext(), CameraCaptureActivity.class);
        intent.putExtra("LayoutElementVRatio", verticalRatio);
        intent.putExtra("LayoutElementHRatio", horizontalRatio);
        intent.putExtra("VerticalLayoutElementImagePath", verticalLayoutElementImagePath);
        intent.putExtra("horizontalLayoutElementImagePath", horizontalLayoutElementImagePath);
        return intent;
    }

    /**
     * Picks the screenshot for the current orientation and returns null when that path is empty or
     * the orientation is neither portrait nor landscape.
     */
    public Bitmap loadScreenshot() {
        String vScreenShotPath = LayoutElementStore.getInstance(getContext()).getLayoutElementValue(_layoutElementDescription.getID(),
                "vertical_screenshot_path", "");
        String hScreenShotPath = LayoutElementStore.getInstance(getContext()).getLayoutElementValue(_layoutElementDescription.getID(),
                "horizontal_screenshot_path", "");
        Bitmap screenShot = null;

        // The cache entry is evicted first, so a new photo written to the same path is read from
        // disk instead of served stale.
        if (!TextUtils.isEmpty(vScreenShotPath) && (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)) {
            evictCachedBitmap(vScreenShotPath);
            screenShot = loadScreenshotFile(vScreenShotPath, "vertical_screenshot_path");
        } else if (!TextUtils.isEmpty(hScreenShotPath) && (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)) {
            evictCachedBitmap(hScreenShotPath);
            screenShot = loadScreenshotFile(hScreenShotPath, "horizontal_screenshot_path");
        }

        return screenShot;
    }

    /**
     * Loads the screenshot if the file exists; otherwise it blanks the stored path so later loads
     * skip it.
     */
    protected Bitmap loadScreenshotFile(String vScreenShotPath, String screenshotKey) {
        Bitmap screenshot = null;

        if ((new File(vScreenShotPath)).exists()) {
            screenshot = loadBitmap(vScreenShotPath);
        } else {
            // Forget the missing screenshot path
            LayoutElementStore.getInstance(getContext()).setLayoutElementValue(_layoutElementDescription.getID(), screenshotKey, "");
        }
        return screenshot;
    }

    /**
     * Decodes at most 2048 pixels on a side, retrying smaller on memory failure.
     */
    protected Bitmap loadBitmap(String path) {
        return loadBitmapWithFallback(path, true, 2048);
    }

    /**
     * Serves a cached bitmap or decodes the file down to maxSize and caches it. An IOException
     * yields null. On OutOfMemoryError the cache is cleared and one retry runs at 512 with
     * doFallback false, so the recursion stops there.
     */
    protected Bitmap loadBitmapWithFallback(String path, boolean doFallback, int maxSize) {
        Bitmap pageBitmap = null;
        BitmapCache bitmapCache = BitmapCache.getInstance(getContext());
        // The cache key is the MD5 hash string of the path, which evictCachedBitmap computes the
        // same way.
        String key = MD5.getHashString(path);

        pageBitmap = bitmapCache.get(key, null);

        if ((pageBitmap == null) || pageBitmap.isRecycled()) {
            try {
                try {
                    // When isZaveCrypted reports true, decoding reads through an explicit
                    // FileInputStream, closed in every case, instead of by path.
                    if (!InputStreamFactory.getInstance().isZaveCrypted()) {
                        pageBitmap = BitmapUtils.getOptimizedBitmap(path, maxSize);
                    } else {
                        FileInputStream inputStream = null;
                        try {
                            inputStream = new FileInputStream(path);
                            pageBitmap = BitmapUtils.getOptimizedBitmap(path, inputStream, maxSize);
                        } finally {
                            StreamUtils.closeQuietly(inputStream);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (pageBitmap != null) {
                    bitmapCache.put(key, pageBitmap, null);
                }
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                // clear cache to free some memory
                bitmapCache.clear();
                if (doFallback)
                    pageBitmap = loadBitmapWithFallback(path, false, 512);
            }
        }
        return pageBitmap;
    }

    /**
     * Uses the same MD5-of-path key as loadBitmapWithFallback, so the next load decodes the file
     * again.
     */
    protected void evictCachedBitmap(String vScreenShotPath) {
        String key = MD5.getHashString(vScreenShotPath);
        BitmapCache bitmapCache = BitmapCache.getInstance(getContext());
        bitmapCache.remove(key);
    }

    /**
     * Only photo type 832 opens the camera; ratios 1 and 2 from the action become the vertical and
     * horizontal ratios of the intent.
     */
    @Override
    public void onPhotoCapture(AveActionPhotoCapture photoAction) {
        int photoType = photoAction.getType();
        Intent intent = null;
        if (photoType == 832) {
            float vRatio = photoAction.getOrientationRatio(1);
            float hRatio = photoAction.getOrientationRatio(2);
            intent = buildCameraIntent(vRatio, hRatio);
            getContext().startActivity(intent);
        }
    }

}
