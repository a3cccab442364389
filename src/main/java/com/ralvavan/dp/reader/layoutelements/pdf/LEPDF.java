/*
 * A tile-view PDF element whose content counts as loaded at once, and whose page is set again on
 * every start from a background task. setBlockRendererQuality can lock the fast-render state.
 * While the lock holds, the enableFastRender override ignores every other request.
 */
package com.ralvavan.dp.reader.layoutelements.pdf;

import android.content.Context;

import com.ralvavan.dp.reader.engine.EngineExecutors;
import com.ralvavan.dp.reader.layoutelements.pdf.tile.TileView;
import com.ralvavan.dp.reader.model.Status;
import com.ralvavan.dp.reader.model.layoutelements.LEPDFDescription;
import com.ralvavan.utils.os.Task;

/**
 * A PDF page placed on a reader page as an element (not as its background).
 */
public class LEPDF extends AbsLEPDF<LEPDFDescription> {

    private boolean _qualityBlocked;

    public LEPDF(Context context) {
        super(context, new TileView(context));
    }

    @Override
    public void onPreload() {
        super.onPreload();
        // Loaded is reported straight away; the tile view opens and renders the page by itself
        // once the element has started.
        setLoadContentState(Status.LoadState.Loaded);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The element's description goes to the task, so the slow opening of the page runs on the
        // engine executor and not on the main thread.
        new Task<LEPDFDescription, Object>(_layoutElementDescription) {
            @Override
            public Object doInBackground() {
                _pdfView.setDataSource(_data);
                return null;
            }
        }.executeOnExecutor(EngineExecutors.getExecutor());
    }

    /**
     * @param block   whether the rendering quality stays as given here, whatever fast render asks
     * @param quality the quality kept: true renders the page, false keeps it as it is (fast render)
     */
    public void setBlockRendererQuality(boolean block, boolean quality) {
        // The lock is lifted first so that the next call reaches the tile view. For example,
        // block=true with quality=true turns fast render off, which renders the page, and then
        // ignores requests until a call with block=false.
        _qualityBlocked = false;
        enableFastRender(!quality);
        _qualityBlocked = block;
    }

    @Override
    public void enableFastRender(boolean enable) {
        if (!_qualityBlocked) {
            super.enableFastRender(enable);
        }
    }
}
