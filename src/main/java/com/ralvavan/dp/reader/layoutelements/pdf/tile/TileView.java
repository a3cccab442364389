/*
 * The page arrives through setDataSource on a background thread and is published in two volatile
 * fields. The bitmap, the marks and invalidation are then handled on the main thread through a
 * Handler. Each rendering or search runs on the PDF library's executor with the page captured when
 * it starts. Its result is posted back and kept only if that page is still the current one, so a
 * late result for a replaced page is dropped. A rendering starts on a size change, on a new page,
 * and when fast render turns off.
 */
package com.ralvavan.dp.reader.layoutelements.pdf.tile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.layoutelements.LEPDFDescription;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a PDF page rendered by the PDF library at the view's size, and marks the places of a
 * searched word on it. Renderings run on the PDF library's thread; one that fails (the library
 * refuses to render while it is locked) is reported in the log, under this view's name, and the
 * view stays empty over what the element shows beneath it.
 */
public class TileView extends View {

    private static final String TAG = "TileView";

    private final Handler _handler = new Handler(Looper.getMainLooper());
    private final Paint _paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint _highlightPaint = new Paint();
    private final Rect _destination = new Rect();
    private volatile DocumentPage _page;
    private volatile Constants.Size _pageSize;
    private Bitmap _bitmap;
    private List<RectF> _highlights = new ArrayList<RectF>();
    private boolean _fastRender;
    private boolean _useBitmapCache = true;

    public TileView(Context context) {
        super(context);
        _highlightPaint.setColor(Color.argb(90, 242, 169, 0));
    }

    /**
     * Opens the description's page; slow, so called off the main thread. The page is then rendered
     * at the view's size.
     */
    public void setDataSource(LEPDFDescription description) {
        DocumentPage page = null;
        Constants.Size size = null;
        // A missing description, file source or path leaves no page, which makes render and
        // highlightText do nothing.
        if (description != null && description.getFileSource() != null && description.getFileSource().getAbsoluteFilePath() != null) {
            page = new DocumentPage(description.getFileSource().getAbsoluteFilePath(), description.getPageIndex());
            try {
                size = page.getSize();
            } catch (Exception e) {
                Log.e(TAG, "Page " + page.getIndex() + " of " + description.getFileSource().getAbsoluteFilePath() + " can't be read", e);
                page = null;
            }
        }
        // The size is published before the page, so once a page is visible its size is already
        // there for onDraw.
        _pageSize = size;
        _page = page;
        _handler.post(new Runnable() {
            @Override
            public void run() {
                // Clearing here drops the old page's rendering and marks before the new page
                // renders, so render's same-size check cannot reuse the old bitmap.
                _bitmap = null;
                _highlights = new ArrayList<RectF>();
                render();
            }
        });
    }

    public void setUseBitmapCache(boolean useBitmapCache) {
        _useBitmapCache = useBitmapCache;
    }

    /**
     * While fast render is on (the page moves or zooms), no new rendering starts; when it goes
     * off, the page is rendered at the view's new size.
     */
    public void setFastRender(boolean enable) {
        _fastRender = enable;
        // Turning fast render on only stops new renderings; the current bitmap is still drawn,
        // stretched to the view.
        if (!enable) {
            render();
        }
    }

    /**
     * Marks each place of the word on the page (none for an empty word).
     */
    public void highlightText(final String word) {
        final DocumentPage page = _page;
        if (page == null) {
            return;
        }
        PdfContainerNewLib.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                final List<RectF> found = new ArrayList<RectF>();
                try {
                    // A null or empty word searches nothing, so the empty list that is posted
                    // clears any earlier marks.
                    if (word != null && word.length() > 0) {
                        for (RectF rect : page.search(word)) {
                            // sort() makes left <= right and top <= bottom, so the scaled
                            // rectangle is drawn the right way round.
                            rect.sort();
                            found.add(rect);
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Can't search page " + page.getIndex(), e);
                }
                _handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // This identity check discards a search that finished after setDataSource
                        // changed the page.
                        if (page == _page) {
                            _highlights = found;
                            invalidate();
                        }
                    }
                });
            }
        });
    }

    /**
     * Drops the rendering and the marks.
     */
    public void release() {
        _bitmap = null;
        _highlights = new ArrayList<RectF>();
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        render();
    }

    private void render() {
        final DocumentPage page = _page;
        final int width = getWidth();
        final int height = getHeight();
        // Nothing is done without a page, with a zero size, during fast render, or when the bitmap
        // already has the view's exact size.
        if (page == null || width <= 0 || height <= 0 || _fastRender
                || (_bitmap != null && _bitmap.getWidth() == width && _bitmap.getHeight() == height)) {
            return;
        }
        // The cache flag is read now, on the calling thread, not when the rendering runs.
        final boolean keep = _useBitmapCache;
        PdfContainerNewLib.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final Bitmap bitmap = page.render(width, height, keep);
                    _handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (page == _page) {
                                _bitmap = bitmap;
                                invalidate();
                            }
                        }
                    });
                } catch (Exception e) {
                    // A failed rendering posts nothing, so _bitmap stays as it was.
                    Log.e(TAG, "Page " + page.getIndex() + " not rendered", e);
                }
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (_bitmap != null) {
            // The bitmap is stretched to the current view size, so a rendering made at an older
            // size is scaled, not redrawn.
            _destination.set(0, 0, getWidth(), getHeight());
            canvas.drawBitmap(_bitmap, null, _destination, _paint);
        }
        Constants.Size size = _pageSize;
        if (size != null && size.width > 0 && size.height > 0) {
            // These convert page points to view pixels on each axis. For example, a 600 px wide
            // view over a 300-point page gives scaleX 2, so a mark from 10 to 40 is drawn from 20
            // to 80.
            float scaleX = (float) (getWidth() / size.width);
            float scaleY = (float) (getHeight() / size.height);
            for (RectF rect : _highlights) {
                canvas.drawRect(rect.left * scaleX, rect.top * scaleY, rect.right * scaleX, rect.bottom * scaleY, _highlightPaint);
            }
        }
    }
}
