/*
 * Shows a PDF page as three stacked layers: a background image in _previewImageView, a high-res
 * preview image view above it, and the tile view on top. The background is decoded through
 * Task.run when the element preloads. The preview is queued on a static single-thread executor
 * from onStart and whenever the status reports the preview state as Loaded. Both decodes try to
 * reuse a same-sized bitmap from one of two static queues through BitmapFactory's inBitmap.
 * onUnload and onDestroy put bitmaps back into those queues, and release empties them. The
 * lifecycle methods cancel pending tasks, and each postExecute checks isCancelled before touching
 * the views.
 */
package com.ralvavan.dp.reader.layoutelements.pdf;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ralvavan.dp.reader.engine.EngineExecutors;
import com.ralvavan.dp.reader.engine.EngineSettings;
import com.ralvavan.dp.reader.layoutelements.pdf.tile.TileView;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.LEBackgroundPDFStatus;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.Status;
import com.ralvavan.dp.reader.model.layoutelements.LEBackgroundPDFDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEPDFDescription;
import com.ralvavan.utils.crypto.InputStreamFactory;
import com.ralvavan.utils.os.SingleThreadExecutor;
import com.ralvavan.utils.os.Task;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.commons.io.IOUtils;

/**
 * Class that represent a {@link LEBackgroundPDFDescription}
 */
@SuppressLint("NewApi")
public class LEBackgroundPDF extends AbsLEPDF<LEBackgroundPDFDescription> implements PropertyChangeListener
{

    /**
     * Static, so every instance queues its preview decodes on the same single background thread
     * rather than decoding them in parallel.
     */
    private static SingleThreadExecutor _previewLoader = new SingleThreadExecutor();

    /**
     * Preview bitmaps handed back by onUnload. A later preview decode of any instance may take one
     * whose size equals the description's preview size and decode into it through inBitmap. Only
     * release empties it entirely.
     */
    protected static ConcurrentLinkedQueue<Bitmap> _cachePreview = new ConcurrentLinkedQueue<Bitmap>();

    /**
     * Task started by onStart that attaches the description to the tile view; onPause cancels it.
     */
    private Task<LayoutElementDescription, Object> _dataSourceTask;
    /**
     * Background bitmaps returned by onDestroy or by a cancelled background decode. The next
     * background decode with exactly the same width and height may reuse one.
     */
    protected static ConcurrentLinkedQueue<Bitmap> _cache = new ConcurrentLinkedQueue<Bitmap>();
    /**
     * Holds the full preview. It sits above _previewImageView but below the tile view, because the
     * constructor brings the tile view to the front after adding this one.
     */
    protected ImageView _highResPreviewImageView;
    /**
     * One options object per instance, used for both decode passes of the background. It is kept
     * as a field so that cancelBackground and onDestroy can call requestCancelDecode on a decode
     * that is already running.
     */
    private final BitmapFactory.Options _bitmapFactoryBackgroundOptions = new BitmapFactory.Options();
    /**
     * Decoded background image. While it is non-null, loadBackground does not decode again, and
     * onDestroy gives it back to _cache.
     */
    protected Bitmap _previewBackground;
    /**
     * Non-null while a background decode is pending; loadBackground will not start a second one
     * until postExecute clears it.
     */
    private Task<LEBackgroundPDFDescription, Bitmap> _readBackgroundTask;
    /**
     * Non-null while a preview decode is pending. postExecute, onCancelled and onPause set it back
     * to null so that loadPreview can start another.
     */
    private Task<LEBackgroundPDFDescription, Bitmap> _readPreviewTask;
    /**
     * True during the 300 ms fade-in of the high-res preview; enableFastRender leaves the views
     * alone while it is set.
     */
    protected boolean _isHighResPreviewAnimRunning;

    @SuppressLint("NewApi")
    public LEBackgroundPDF(Context context)
    {
        super(context, new TileView(context));
        // Without this flag a ViewGroup skips its own onDraw.
        this.setWillNotDraw(false);
        _useBitmapCache = false;

        // On API 11 and later, decoded backgrounds are mutable, which inBitmap requires of a
        // bitmap that is to be reused. Sample size 1 keeps the image at full size, and exact-size
        // reuse on older releases depends on that.
        if (Build.VERSION.SDK_INT >= 11)
        {
            _bitmapFactoryBackgroundOptions.inMutable = true;
            _bitmapFactoryBackgroundOptions.inSampleSize = 1;
        }
        _highResPreviewImageView = new ImageView(context);
        _highResPreviewImageView.setScaleType(ImageView.ScaleType.FIT_START);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        this.addView(_highResPreviewImageView, params);
        // Puts the tile view above the preview view just added, so rendered tiles cover the
        // preview.
        _pdfView.bringToFront();
    }

    @Override
    public synchronized void onPreload()
    {
        super.onPreload();

        LEBackgroundPDFStatus status = (LEBackgroundPDFStatus) _layoutElementDescription.getStatus();
        status.getPreviewState();

        // Repeated preloads are harmless, because loadBackground returns early while a task is
        // pending or a bitmap is already held.
        loadBackground();
    }

    @Override
    public void setLayoutElementDescription(LayoutElementDescription layoutElementDescription)
    {
        super.setLayoutElementDescription(layoutElementDescription);
        defaultVisibleRect();
        // Lets propertyChange start loadPreview once the preview is reported Loaded; onDestroy
        // removes this listener.
        _layoutElementDescription.getStatus().addPropertyChangeListener(LEBackgroundPDFStatus.Properties.PREVIEW_STATE.toString(), this);
    }

    @Override
    public void propertyChange(PropertyChangeEvent event)
    {
        if (event.getPropertyName().equals(LEBackgroundPDFStatus.Properties.PREVIEW_STATE.toString()))
        {
            // LoadState is an enum, so a reference comparison is enough; other states are ignored.
            if (event.getNewValue() == Status.LoadState.Loaded)
            {
                loadPreview();
            }
        }
    }

    /**
     * Stops a pending background task and asks BitmapFactory to abort any decode in progress on
     * the shared options object.
     */
    private void cancelBackground()
    {
        if (_readBackgroundTask != null)
        {
            _readBackgroundTask.cancel();
        }
        _bitmapFactoryBackgroundOptions.requestCancelDecode();
    }

    private void loadBackground()
    {

        // Runs only with a non-empty background path, no task pending and no bitmap already
        // decoded.
        if ((!TextUtils.isEmpty(_layoutElementDescription.getBackgroundImagePath())) && _readBackgroundTask == null
                && _previewBackground == null)
        {
            if (!TextUtils.isEmpty(_layoutElementDescription.getBackgroundImagePath()))
            {
                _readBackgroundTask = new Task<LEBackgroundPDFDescription, Bitmap>(_layoutElementDescription)
                {
                    @Override
                    public void postExecute(Bitmap result)
                    {
                        // A cancelled task leaves the current image and load state untouched.
                        if (!isCancelled())
                        {
                            _previewBackground = result;
                            if (_previewBackground != null)
                            {
                                _previewImageView.setImageBitmap(_previewBackground);
                            }
                            _readBackgroundTask = null;

                            // The content is reported Loaded even when decoding gave null, for
                            // example when the file does not exist.
                            setLoadContentState(Status.LoadState.Loaded);
                        }

                    }

                    @Override
                    @SuppressLint("NewApi")
                    public Bitmap doInBackground()
                    {
                        Bitmap decodeStream = null;
                        boolean reuseBitmap = false;
                        InputStream inputStream = null;
                        InputStream inputStream2 = null;
                        try
                        {
                            File file;
                            // If the task is already cancelled or the file is missing, nothing is
                            // decoded and null is returned.
                            if (!isCancelled() && (file = new File(((LEBackgroundPDFDescription) _layoutElementDescription).getBackgroundImagePath())).exists())
                            {
                                // This first pass reads only the image size into outWidth and
                                // outHeight, so the cache can be searched for a bitmap of exactly
                                // that size.
                                _bitmapFactoryBackgroundOptions.inJustDecodeBounds = true;
                                inputStream2 = InputStreamFactory.getInstance().createInputStream(file);

                                decodeStream = BitmapFactory.decodeStream(inputStream2, null, _bitmapFactoryBackgroundOptions);
                                // A second stream is opened because the bounds pass has consumed
                                // the first.
                                inputStream = InputStreamFactory.getInstance().createInputStream(file);
                                // If find a bitmap already loaded to be recycled
                                if (Build.VERSION.SDK_INT >= 11 && !isCancelled())
                                {
                                    // Locking the queue stops two decoders from walking it at
                                    // once. Removing the chosen bitmap keeps it from being handed
                                    // to two decodes.
                                    synchronized (_cache)
                                    {
                                        for (Iterator<Bitmap> iterator = _cache.iterator(); iterator.hasNext() && !isCancelled();)
                                        {
                                            Bitmap recycledBitmap = iterator.next();
                                            // Example: a 2048 x 1536 background matches only a
                                            // cached 2048 x 1536 bitmap. The first match is taken
                                            // out of the queue and decoded into.
                                            if (recycledBitmap != null && recycledBitmap.getWidth() == _bitmapFactoryBackgroundOptions.outWidth
                                                    && recycledBitmap.getHeight() == _bitmapFactoryBackgroundOptions.outHeight)
                                            {
                                                reuseBitmap = true;
                                                _bitmapFactoryBackgroundOptions.inBitmap = recycledBitmap;
                                                iterator.remove();
                                                break;
                                            }

                                        }
                                        // With no match the head of the queue is dropped, so the
                                        // queue loses one entry whether or not a bitmap is reused.
                                        if (_bitmapFactoryBackgroundOptions.inBitmap == null)
                                        {
                                            reuseBitmap = true;
                                            _cache.poll();
                                        }
                                    }
                                }

                                // The second pass decodes the pixels, into inBitmap when one was
                                // chosen.
                                _bitmapFactoryBackgroundOptions.inJustDecodeBounds = false;
                                if (!isCancelled())
                                {
                                    decodeStream = BitmapFactory.decodeStream(inputStream, null, _bitmapFactoryBackgroundOptions);
                                }
                            }

                        }
                        finally
                        {
                            IOUtils.closeQuietly(inputStream2);
                            IOUtils.closeQuietly(inputStream);
                        }

                        // Reached when the search was skipped, on an older API or after an early
                        // cancel; the queue head is dropped here instead.
                        if (!reuseBitmap)
                        {
                            _cache.poll();
                        }

                        // A cancelled decode hands the borrowed bitmap back so that later decodes
                        // can still use it.
                        if (isCancelled())
                        {
                            if (_bitmapFactoryBackgroundOptions.inBitmap != null)
                            {
                                _cache.add(_bitmapFactoryBackgroundOptions.inBitmap);
                            }
                        }

                        return decodeStream;
                    }

                    @Override
                    public void onCancelled()
                    {
                    }
                };

                // run is called directly here, whereas the preview task below goes through an
                // executor.
                _readBackgroundTask.run();
            }
        }
    }

    private void loadPreview()
    {
        // Starts only when the preview file exists and no preview task is pending.
        if (!TextUtils.isEmpty(_layoutElementDescription.getPDFPreviewPath()) && (new File(_layoutElementDescription.getPDFPreviewPath())).exists()
                && _readPreviewTask == null)
        {
            _readPreviewTask = new Task<LEBackgroundPDFDescription, Bitmap>(_layoutElementDescription)
            {

                // Per-task options, created in doInBackground and read by cancel to abort a
                // running decode.
                BitmapFactory.Options bitmapFactoryOptions;
                // Scaled copy, built only in offline mode, that replaces the image in
                // _previewImageView when the fade-in ends.
                Bitmap lowResBmp;

                @Override
                public void postExecute(Bitmap result)
                {
                    // Results of a cancelled task are discarded, but the task field is still
                    // cleared below.
                    if (!isCancelled())
                    {
                        _preview = result;
                        if (_preview != null)
                        {
                            _previewImageView.setVisibility(View.VISIBLE);
                            // On API 11 and later the high-res view fades in over the low-res one;
                            // older releases switch at once.
                            if (Build.VERSION.SDK_INT >= 11)
                            {
                                _highResPreviewImageView.setAlpha(0);
                                _highResPreviewImageView.setVisibility(View.VISIBLE);
                                _highResPreviewImageView.setImageBitmap(_preview);
                                _isHighResPreviewAnimRunning = true;
                                _highResPreviewImageView.animate().alpha(1).setDuration(300).setListener(new Animator.AnimatorListener()
                                {
                                    
                                    @Override
                                    public void onAnimationStart(Animator arg0)
                                    {
                                    }
                                    
                                    @Override
                                    public void onAnimationRepeat(Animator arg0)
                                    {
                                    }
                                    
                                    @Override
                                    public void onAnimationEnd(Animator arg0)
                                    {
                                        // Once the high-res view is fully opaque it covers the
                                        // low-res one. The low-res view is then hidden and, in
                                        // offline mode, given the smaller copy that
                                        // enableFastRender shows during fast rendering.
                                        _previewImageView.setVisibility(View.GONE);
                                        if (lowResBmp != null)
                                        {
                                            _previewImageView.setImageBitmap(lowResBmp);
                                        }
                                        _isHighResPreviewAnimRunning = false;
                                    }
                                    
                                    @Override
                                    public void onAnimationCancel(Animator arg0)
                                    {
                                    }
                                });
                            }
                            else
                            {
                                _highResPreviewImageView.setVisibility(View.VISIBLE);
                                _highResPreviewImageView.setImageBitmap(_preview);
                                _previewImageView.setVisibility(View.GONE);
                            }
                        }
                        else if (_previewImageView.getVisibility() != View.VISIBLE)
                        {
                            // A null decode leaves the low-res view showing.
                            _previewImageView.setVisibility(View.VISIBLE);
                        }
                    }
                    _readPreviewTask = null;

                }

                @SuppressLint("NewApi")
                @Override
                public Bitmap doInBackground()
                {
                    FileInputStream fis = null;
                    boolean reuse = false;
                    Bitmap bitmap = null;
                    Bitmap recycledBitmap = null;
                    ConcurrentLinkedQueue<Bitmap> queue = _cachePreview;
                    try
                    {

                        if (!isCancelled())
                        {
                            // Each task gets a fresh mutable, full-size options object so that its
                            // decode may reuse a cached bitmap.
                            bitmapFactoryOptions = new BitmapFactory.Options();
                            bitmapFactoryOptions.inSampleSize = 1;
                            bitmapFactoryOptions.inMutable = true;

                            if (!TextUtils.isEmpty(((LEBackgroundPDFDescription) _layoutElementDescription).getPDFPreviewPath()))
                            {

                                int widthToMatch = (int) (getWidth() / _parentScale);
                                int heightToMatch = (int) (getHeight() / _parentScale);

                                if (Build.VERSION.SDK_INT >= 11)
                                {
                                    synchronized (queue)
                                    {
                                        for (Iterator<Bitmap> iterator = queue.iterator(); iterator.hasNext() && !isCancelled();)
                                        {
                                            recycledBitmap = iterator.next();
                                            if (recycledBitmap == null)
                                            {
                                                continue;
                                            }

                                            // Cached previews are matched against the preview size
                                            // recorded in the description, not against a size
                                            // measured from the file.
                                            if (recycledBitmap.getWidth() == ((LEBackgroundPDFDescription) _layoutElementDescription).getPreviewWidth()
                                                    && recycledBitmap.getHeight() == ((LEBackgroundPDFDescription) _layoutElementDescription).getPreviewHeight())
                                            {
                                                reuse = true;
                                                bitmapFactoryOptions.inBitmap = recycledBitmap;
                                                iterator.remove();
                                                break;
                                            }
                                        }
                                        // As with the background, the head of the queue is dropped
                                        // when nothing matched.
                                        if (bitmapFactoryOptions.inBitmap == null)
                                        {
                                            reuse = true;
                                            queue.poll();
                                        }
                                    }
                                }

                                if (!isCancelled())
                                {
                                    fis = new FileInputStream(((LEBackgroundPDFDescription) _layoutElementDescription).getPDFPreviewPath());
                                    // Read through a plain FileInputStream, unlike the background,
                                    // which uses InputStreamFactory.
                                    bitmap = BitmapFactory.decodeStream(fis, null, bitmapFactoryOptions);
                                }
                            }

                        }

                    }
                    catch (FileNotFoundException e)
                    {
                        e.printStackTrace();
                    }
                    catch (Exception e)
                    {
                        // Logs the borrowed bitmap's size beside the description's preview size
                        // before printing the trace.
                        if (recycledBitmap != null)
                            Log.e("Debug", "" + recycledBitmap.getWidth() + " " + recycledBitmap.getHeight() + " "
                                    + ((LEBackgroundPDFDescription) _layoutElementDescription).getPreviewWidth() + " "
                                    + ((LEBackgroundPDFDescription) _layoutElementDescription).getPreviewHeight());
                        e.printStackTrace();
                    }
                    finally
                    {
                        IOUtils.closeQuietly(fis);
                    }
                    // Drops the queue head when no search ran, matching the background decode.
                    if (!reuse)
                    {
                        queue.poll();
                    }

                    if (isCancelled())
                    {
                        // A cancelled decode returns the borrowed bitmap to the preview queue.
                        if (bitmapFactoryOptions != null && bitmapFactoryOptions.inBitmap != null)
                        {
                            queue.add(bitmapFactoryOptions.inBitmap);
                        }
                    }

                    if (EngineSettings.offlineMode && bitmap != null)
                    {
                        // The width is fixed at 780 and the height follows the aspect ratio. A
                        // 1560 x 2000 preview gives 2000 / 1560 x 780 = 1000, so the copy is 780 x
                        // 1000.
                        lowResBmp = Bitmap.createScaledBitmap(bitmap, 780, (int) (bitmap.getHeight() / (double) bitmap.getWidth() * 780), true);
                    }
                    return bitmap;
                }

                @Override
                public void onCancelled()
                {
                    // Clearing both lets a later loadPreview start over.
                    _readPreviewTask = null;
                    _preview = null;
                }

                @Override
                public synchronized void cancel()
                {
                    // Makes a decode that is already running return early instead of finishing.
                    if (bitmapFactoryOptions != null)
                    {
                        bitmapFactoryOptions.requestCancelDecode();
                    }
                    super.cancel();
                }
            };

            // Queued on the static single-thread loader shared by all instances.
            _readPreviewTask.executeOnExecutor(_previewLoader);
        }
    }

    @Override
    public void initWithoutDescription(Constants.Rect relativeRect, Constants.Size minimumSize)
    {
        // Creates a fresh description that holds only the given frame and hands it to the tile
        // view at once.
        _layoutElementDescription = new LEBackgroundPDFDescription();
        _layoutElementDescription.setRelativeFrame(relativeRect, minimumSize);
        _pdfView.setDataSource(_layoutElementDescription);
        // The element starts at zero size with no margins.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(0, 0, 0);
        params.setMargins(0, 0, 0, 0);
        this.setLayoutParams(params);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // The description is attached to the tile view off the main thread. initBounds waits for
        // postExecute, so it runs after the data source is set.
        _dataSourceTask = new Task<LayoutElementDescription, Object>(null)
        {

            @Override
            public Object doInBackground()
            {

                if (!isCancelled())
                {
                    _pdfView.setDataSource((LEPDFDescription) _layoutElementDescription);
                }
                return null;
            }

            @Override
            public void postExecute(Object result)
            {
                initBounds();
            }
        };

        _dataSourceTask.executeOnExecutor(EngineExecutors.getExecutor());

        // Started without waiting for the data source task, on a different executor.
        loadPreview();
    }

    @Override
    public void onUnload()
    {
        super.onUnload();

        // Runs only when no preview decode is pending; otherwise the views and _preview stay as
        // they are.
        if (_readPreviewTask == null)
        {
            _highResPreviewImageView.setImageBitmap(null);
            _previewImageView.setVisibility(View.VISIBLE);

            if (_preview != null)
            {
                // Returns the preview bitmap to the shared queue so that another element's preview
                // of the same size can decode into it.
                _cachePreview.add(_preview);
                _preview = null;
            }
        }
    }

    @Override
    public void onParentVisibleRectChange(Constants.Rect inTopLevelVisibleRect, Constants.Rect pdfVisibleRect)
    {
        super.onParentVisibleRectChange(inTopLevelVisibleRect, pdfVisibleRect);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Cancels both tasks that onStart starts; the background image task is left running.
        if (_dataSourceTask != null)
        {
            _dataSourceTask.cancel();
        }
        if (_readPreviewTask != null)
        {
            _readPreviewTask.cancel();
            // Cleared at once so that the next onStart or preview-state change can start a new
            // decode.
            _readPreviewTask = null;
        }
    }

    @Override
    public void onDestroy()
    {
        // Unregisters first so that a late preview-state change cannot start a decode on a
        // destroyed element.
        if (_layoutElementDescription != null)
            _layoutElementDescription.getStatus().removePropertyChangeListener(LEBackgroundPDFStatus.Properties.PREVIEW_STATE.toString(), this);
        if (_readBackgroundTask != null)
            _readBackgroundTask.cancel();
        // The decoded background goes back to the shared queue for reuse by another element.
        if (_previewBackground != null)
            _cache.add(_previewBackground);
        _bitmapFactoryBackgroundOptions.requestCancelDecode();

        _preview = null;

        super.onDestroy();
    }

    @Override
    public void onRestoreLEState()
    {

    }

    @Override
    public void enableFastRender(boolean enable)
    {
        super.enableFastRender(enable);

        // Acts only when a preview is loaded and displayed, no fade-in is running and offline mode
        // is on, where the low-res view may hold the scaled copy.
        if ((_preview != null) && (!_isHighResPreviewAnimRunning) && _highResPreviewImageView.getDrawable() != null)
        {
            if (EngineSettings.offlineMode)
            {
                // Fast rendering shows the low-res view, and normal rendering restores the
                // high-res one.
                if (enable)
                {
                    _highResPreviewImageView.setVisibility(View.GONE);
                    _previewImageView.setVisibility(View.VISIBLE);
                }
                else
                {
                    _highResPreviewImageView.setVisibility(View.VISIBLE);
                    _previewImageView.setVisibility(View.GONE);
                }
            }
        }
    }

    public void highlightText(String word)
    {
        _pdfView.highlightText(word);
    }

    /**
     * Static, so it empties both queues for every instance; bitmaps currently set on views stay
     * with those views.
     */
    public static void release()
    {
        _cache.clear();
        _cachePreview.clear();

    }
}
