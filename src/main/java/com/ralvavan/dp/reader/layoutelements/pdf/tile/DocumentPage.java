/*
 * Every method first opens the page's document through the shared PDF library singleton, so calls
 * on pages of different files switch which document is open. Renderings are looked up in a static
 * least-recently-used map keyed by path, page index and pixel size. On a miss, the page is
 * rendered into a new ARGB bitmap, and the result is stored only when the caller asks for it.
 */
package com.ralvavan.dp.reader.layoutelements.pdf.tile;

import android.graphics.Bitmap;
import android.graphics.RectF;

import com.ralvavan.dp.reader.model.Constants;

import java.io.FileNotFoundException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A page of a PDF file, read through the PDF library (PdfContainerNewLib, which holds one document
 * open at a time): its size, its rendering at a size and the places of a word on it. The last
 * renderings are kept, shared by every page, until release().
 */
public class DocumentPage {

    private static final int CACHED_RENDERINGS = 4;

    /**
     * An access-ordered LinkedHashMap: each get moves its entry to the end, and removeEldestEntry
     * drops the least recently used entry once a fifth is put. For example, with four renderings
     * kept, keeping another evicts the one read or stored longest ago.
     */
    private static final Map<String, Bitmap> RENDERINGS = new LinkedHashMap<String, Bitmap>(CACHED_RENDERINGS, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
            return size() > CACHED_RENDERINGS;
        }
    };

    private final String _path;
    private final int _index;

    public DocumentPage(String path, int index) {
        _path = path;
        _index = index;
    }

    public int getIndex() {
        return _index;
    }

    /**
     * Opens the page's document in the PDF library, unless it is the open one.
     */
    public PdfContainerNewLib open() throws FileNotFoundException {
        PdfContainerNewLib pdf = PdfContainerNewLib.getInstance();
        pdf.open(_path);
        // A failed open, including one that leaves a different file open in the library, becomes a
        // FileNotFoundException, so another document's page is never read.
        if (!pdf.isPdfDocumentOpened() || !_path.equals(pdf.getPDFPath())) {
            throw new FileNotFoundException("Can't open " + _path);
        }
        return pdf;
    }

    /**
     * @return the page's size in points
     */
    public Constants.Size getSize() throws FileNotFoundException {
        return open().GetPageSize(_index);
    }

    /**
     * Renders the whole page at width x height pixels (the library must be unlocked), or gives the
     * kept rendering at that size.
     *
     * @param keep whether the rendering is kept for the next call
     */
    public Bitmap render(int width, int height, boolean keep) throws Exception {
        // For example, page 3 of /a.pdf at 600x800 gives "/a.pdf#3#600x800"; the same page at
        // another size is a separate entry.
        String key = _path + "#" + _index + "#" + width + "x" + height;
        // Even a get is synchronized, because in access order it reorders the map.
        synchronized (RENDERINGS) {
            Bitmap kept = RENDERINGS.get(key);
            if (kept != null) {
                return kept;
            }
        }
        PdfContainerNewLib pdf = open();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap = pdf.getPageBitmap(bitmap, _index, 0, 0, width, height);
        // A null result from the library is returned but never kept.
        if (keep && bitmap != null) {
            synchronized (RENDERINGS) {
                RENDERINGS.put(key, bitmap);
            }
        }
        return bitmap;
    }

    /**
     * @return the rectangles of each place of the word on the page, in points from the page's top
     * left corner
     */
    public List<RectF> search(String word) throws FileNotFoundException {
        return open().searchAll(_index, word);
    }

    /**
     * Drops the kept renderings of every page.
     */
    public static void release() {
        synchronized (RENDERINGS) {
            RENDERINGS.clear();
        }
    }
}
