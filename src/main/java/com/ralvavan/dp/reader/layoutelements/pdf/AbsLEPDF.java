/*
 * Base class of the PDF page elements. It stacks a full-size preview ImageView and, above it, the
 * given TileView, so the preview shows wherever the tile view has not drawn a rendering.
 * Subclasses give the tile view its page. This class forwards the cache flag on start and the
 * fast-render switch, and releases renderings on unload and destroy. All gestures go to one
 * LEPDFEventWellListener, made in the constructor.
 */
package com.ralvavan.dp.reader.layoutelements.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementGestureHandler;
import com.ralvavan.dp.reader.layoutelements.pdf.tile.TileView;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.layoutelements.LEPDFDescription;

/**
 * A page of a PDF file on a reader page: a preview image under the page rendered by the PDF
 * library (the tile view). Its click actions run on a tap.
 */
public abstract class AbsLEPDF<T extends LEPDFDescription> extends LayoutElement<T> {

    protected final TileView _pdfView;
    protected final ImageView _previewImageView;
    protected Bitmap _preview;
    /**
     * Whether the page's renderings are kept to be shown again at once.
     */
    protected boolean _useBitmapCache = true;
    private final LEPDFEventWellListener _eventWellListener;

    public AbsLEPDF(Context context, TileView pdfView) {
        super(context);
        _previewImageView = new ImageView(context);
        _previewImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        // The preview is added before the tile view, so it lies beneath it. FIT_XY stretches the
        // preview to the element's whole size, whatever its aspect ratio.
        addView(_previewImageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        _pdfView = pdfView;
        addView(_pdfView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        _eventWellListener = new LEPDFEventWellListener(this);
    }

    /**
     * Takes the whole element as visible, until its container tells which part is.
     */
    protected void defaultVisibleRect() {
        _currentVisibleRect = new Constants.Rect(0, 0, _bounds.size.width, _bounds.size.height);
    }

    /**
     * While on, the page is not rendered again (it moves or zooms); when off, it is rendered at its
     * new size.
     */
    public void enableFastRender(boolean enable) {
        _pdfView.setFastRender(enable);
    }

    @Override
    public void onPreload() {
    }

    @Override
    public void onLoad() {
    }

    @Override
    public void onStart() {
        // This is pushed on every start, before a subclass sets the page (LEPDF calls super
        // first), so the first rendering already uses the flag.
        _pdfView.setUseBitmapCache(_useBitmapCache);
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onUnload() {
        // Only the rendering and the marks are dropped. The page stays set on the tile view, so a
        // later resize, or fast render going off, renders it again.
        _pdfView.release();
    }

    @Override
    public void onDestroy() {
        _pdfView.release();
        // Unlike onUnload, destroy also lets go of the preview bitmap.
        _previewImageView.setImageBitmap(null);
    }

    @Override
    public LayoutElementGestureHandler<?> getEventWellListener() {
        return _eventWellListener;
    }
}
