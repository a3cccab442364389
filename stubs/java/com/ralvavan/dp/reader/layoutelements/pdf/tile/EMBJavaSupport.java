/*
 * Stand-in for the Java bridge (EMBJavaSupport) of the embedded PDF library over its native part
 * fpdfembedsdk, relocated in this package by the reader. The library can't be had: this one keeps
 * the library's handles (files, documents, pages, text pages, searches, bitmaps) and hands the
 * work on to pdfbox-android (com.tom-roush:pdfbox-android), which opens, measures, renders and
 * reads the documents.
 *
 * The library is unlocked with a serial number and a licence key (FSUnlock). As a licence server
 * would with keys it never issued, it refuses every pair it is given: the library stays locked,
 * and rendering a page throws invalidLicenseException. Documents still open and give their text.
 *
 * Coordinates: page space is the PDF's (points, y up, from the crop box's corner); device space
 * is an area of a bitmap (pixels, y down) given as start, size and rotation (quarter turns,
 * clockwise) of the page in it.
 */
package com.ralvavan.dp.reader.layoutelements.pdf.tile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.ralvavan.dp.reader.layoutelements.pdf.selection.SegmentHelper;
import com.ralvavan.dp.reader.layoutelements.pdf.tile.exception.errorException;
import com.ralvavan.dp.reader.layoutelements.pdf.tile.exception.invalidLicenseException;
import com.ralvavan.dp.reader.layoutelements.pdf.tile.exception.memoryException;
import com.ralvavan.dp.reader.layoutelements.pdf.tile.exception.parameterException;
import com.ralvavan.dp.reader.layoutelements.pdf.tile.exception.statusException;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.rendering.PDFRenderer;
import com.tom_roush.pdfbox.text.PDFTextStripper;
import com.tom_roush.pdfbox.text.TextPosition;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

public class EMBJavaSupport {

    /** A rectangle in floats; in page space its top is above its bottom. */
    public static class RectangleF extends RectF {
        public RectangleF() {
        }

        public static RectangleF fromRectF(RectF rect) {
            RectangleF rectangle = new RectangleF();
            rectangle.set(rect);
            return rectangle;
        }
    }

    /** A rectangle in whole units; in page space its top is above its bottom. */
    public static class Rectangle {
        public int left;
        public int top;
        public int right;
        public int bottom;
    }

    public static class PointF {
        public float x;
        public float y;

        public PointF(float x, float y) {
            this.x = x;
            this.y = y;
        }
    }

    public static class Point extends android.graphics.Point {
        public Point() {
        }

        public Point(int x, int y) {
            super(x, y);
        }
    }

    /** Search flag: the case of the letters must match. */
    private static final long FIND_MATCH_CASE = 1;
    /** Search flag: only whole words match. */
    private static final long FIND_WHOLE_WORD = 2;

    private static final Map<Integer, Object> HANDLES = new HashMap<Integer, Object>();
    private static int lastHandle;
    private static int memorySize;
    private static boolean initialised;
    private static boolean unlocked;
    /** What FPDFInitPdfDecrypt gave for the next file read: decrypted data and where it goes. */
    private static byte[] decryptedData;
    private static int decryptedOffset;

    private static class FileAccess {
        byte[] data;
    }

    private static class Document {
        PDDocument pdf;
        PDFRenderer renderer;
    }

    private static class PageRef {
        Document document;
        int index;
        PDPage page;
        boolean parsed;
    }

    private static class TextPage {
        PageRef page;
        /** The page's characters, words parted by ' ' and lines by '\n'. */
        StringBuilder text = new StringBuilder();
        /** Each character's box in page space; null for the separators. */
        List<RectF> boxes = new ArrayList<RectF>();
        /** What the last FPDFTextCountRects counted. */
        List<RectF> rects = new ArrayList<RectF>();
        /** What the last FPDFTextCountBoundedSegments counted: {start, count}. */
        List<int[]> segments = new ArrayList<int[]>();
    }

    private static class Find {
        TextPage textPage;
        String pattern;
        long flags;
        int index = -1;
    }

    private static class FSBitmap {
        Bitmap bitmap;
    }

    private static synchronized int add(Object object) {
        HANDLES.put(++lastHandle, object);
        return lastHandle;
    }

    private static synchronized <T> T get(int handle, Class<T> type) {
        Object object = HANDLES.get(handle);
        if (!type.isInstance(object)) {
            throw new parameterException("Not a " + type.getSimpleName() + " handle: " + handle);
        }
        return type.cast(object);
    }

    private static synchronized <T> T remove(int handle, Class<T> type) {
        T object = get(handle, type);
        HANDLES.remove(handle);
        return object;
    }

    /* Memory, library and licence */

    public static synchronized void FSMemInitFixedMemory(int size) {
        if (size <= 0) {
            throw new parameterException("Memory size " + size);
        }
        memorySize = size;
    }

    public static synchronized void FSMemDestroyMemory() {
        memorySize = 0;
    }

    public static synchronized void FSInitLibrary(int flags) {
        if (memorySize == 0) {
            throw new memoryException("No memory: FSMemInitFixedMemory first");
        }
        initialised = true;
    }

    /**
     * Closes what is still open; the library is then locked and must be initialised again.
     */
    public static synchronized void FSDestroyLibrary() {
        for (Object object : HANDLES.values()) {
            if (object instanceof Document) {
                closeQuietly(((Document) object).pdf);
            }
        }
        HANDLES.clear();
        initialised = false;
        unlocked = false;
    }

    public static synchronized void FSUnlock(String serialNumber, String licenseKey) {
        unlocked = false;
        throw new invalidLicenseException("Licence key refused for serial number " + serialNumber);
    }

    private static void checkUnlocked() {
        if (!unlocked) {
            throw new invalidLicenseException("The PDF library is locked: no licence was accepted");
        }
    }

    /* Files and documents */

    /**
     * Gives the decrypted data of the next file read: its first sizeDecrypted bytes stand for the
     * file's bytes from offset on (sizeCrypted of them as stored). An empty array reads the next
     * file as it is stored.
     */
    public static synchronized void FPDFInitPdfDecrypt(byte[] data, int offset, int sizeCrypted, int sizeDecrypted) {
        if (data == null || offset < 0 || sizeCrypted < 0 || sizeDecrypted < 0 || sizeDecrypted > data.length) {
            throw new parameterException("Decryption of " + sizeDecrypted + " bytes at " + offset);
        }
        decryptedData = data.length > 0 ? Arrays.copyOf(data, sizeDecrypted) : null;
        decryptedOffset = offset;
    }

    public static synchronized int FSFileReadAlloc(String path) {
        byte[] stored;
        try {
            stored = FileUtils.readFileToByteArray(new File(path));
        } catch (IOException e) {
            throw new memoryException("Can't read " + path + ": " + e.getMessage());
        }
        FileAccess file = new FileAccess();
        if (decryptedData != null && decryptedOffset <= stored.length) {
            file.data = new byte[decryptedOffset + decryptedData.length];
            System.arraycopy(stored, 0, file.data, 0, decryptedOffset);
            System.arraycopy(decryptedData, 0, file.data, decryptedOffset, decryptedData.length);
        } else {
            file.data = stored;
        }
        decryptedData = null;
        return add(file);
    }

    public static synchronized void FSFileReadRelease(int file) {
        HANDLES.remove(file);
    }

    public static synchronized int FPDFDocLoad(int file, String password) {
        if (!initialised) {
            throw new statusException("The library is not initialised");
        }
        Document document = new Document();
        try {
            document.pdf = PDDocument.load(get(file, FileAccess.class).data, password);
        } catch (IOException e) {
            throw new errorException("Not a readable PDF: " + e.getMessage());
        }
        document.renderer = new PDFRenderer(document.pdf);
        return add(document);
    }

    public static synchronized void FPDFDocClose(int document) {
        closeQuietly(remove(document, Document.class).pdf);
    }

    public static synchronized int FPDFDocGetPageCount(int document) {
        return get(document, Document.class).pdf.getNumberOfPages();
    }

    private static void closeQuietly(PDDocument pdf) {
        try {
            pdf.close();
        } catch (IOException e) {
            // nothing more to free
        }
    }

    /* Pages */

    public static synchronized int FPDFPageLoad(int document, int index) {
        Document doc = get(document, Document.class);
        if (index < 0 || index >= doc.pdf.getNumberOfPages()) {
            throw new parameterException("No page " + index);
        }
        PageRef page = new PageRef();
        page.document = doc;
        page.index = index;
        page.page = doc.pdf.getPage(index);
        return add(page);
    }

    public static synchronized void FPDFPageClose(int page) {
        remove(page, PageRef.class);
    }

    /**
     * Parses the page at once: nothing is left to continue, whatever pausing is asked for.
     */
    public static synchronized void FPDFPageStartParse(int page, int flags, int pause) {
        get(page, PageRef.class).parsed = true;
    }

    private static PageRef parsedPage(int page) {
        PageRef ref = get(page, PageRef.class);
        if (!ref.parsed) {
            throw new statusException("Page " + ref.index + " is not parsed");
        }
        return ref;
    }

    private static int quarterTurns(PageRef page) {
        return (page.page.getRotation() / 90) & 3;
    }

    public static synchronized float FPDFPageGetSizeX(int page) {
        PageRef ref = get(page, PageRef.class);
        PDRectangle box = ref.page.getCropBox();
        return quarterTurns(ref) % 2 == 0 ? box.getWidth() : box.getHeight();
    }

    public static synchronized float FPDFPageGetSizeY(int page) {
        PageRef ref = get(page, PageRef.class);
        PDRectangle box = ref.page.getCropBox();
        return quarterTurns(ref) % 2 == 0 ? box.getHeight() : box.getWidth();
    }

    /* Page and device spaces */

    private static float[] toDevice(int page, int startX, int startY, int sizeX, int sizeY, int rotate, float x, float y) {
        PageRef ref = get(page, PageRef.class);
        PDRectangle box = ref.page.getCropBox();
        // u from the box's left, v from its top, both 0..1
        float u = (x - box.getLowerLeftX()) / box.getWidth();
        float v = (box.getUpperRightY() - y) / box.getHeight();
        float dx, dy;
        switch ((rotate + quarterTurns(ref)) & 3) {
            case 1: dx = 1 - v; dy = u; break;
            case 2: dx = 1 - u; dy = 1 - v; break;
            case 3: dx = v; dy = 1 - u; break;
            default: dx = u; dy = v; break;
        }
        return new float[] { startX + dx * sizeX, startY + dy * sizeY };
    }

    private static float[] toPage(int page, int startX, int startY, int sizeX, int sizeY, int rotate, float x, float y) {
        PageRef ref = get(page, PageRef.class);
        PDRectangle box = ref.page.getCropBox();
        float dx = (x - startX) / sizeX;
        float dy = (y - startY) / sizeY;
        float u, v;
        switch ((rotate + quarterTurns(ref)) & 3) {
            case 1: v = 1 - dx; u = dy; break;
            case 2: u = 1 - dx; v = 1 - dy; break;
            case 3: v = dx; u = 1 - dy; break;
            default: u = dx; v = dy; break;
        }
        return new float[] { box.getLowerLeftX() + u * box.getWidth(), box.getUpperRightY() - v * box.getHeight() };
    }

    /** Sets rect from two corners: top above bottom in page space, below it on a device. */
    private static void setCorners(RectF rect, float[] a, float[] b, boolean pageSpace) {
        float top = pageSpace ? Math.max(a[1], b[1]) : Math.min(a[1], b[1]);
        float bottom = pageSpace ? Math.min(a[1], b[1]) : Math.max(a[1], b[1]);
        rect.set(Math.min(a[0], b[0]), top, Math.max(a[0], b[0]), bottom);
    }

    public static synchronized void FPDFPagePageToDeviceRectF(int page, int startX, int startY, int sizeX, int sizeY, int rotate, RectangleF rect) {
        setCorners(rect, toDevice(page, startX, startY, sizeX, sizeY, rotate, rect.left, rect.top),
                toDevice(page, startX, startY, sizeX, sizeY, rotate, rect.right, rect.bottom), false);
    }

    public static synchronized void FPDFPageDeviceToPageRectF(int page, int startX, int startY, int sizeX, int sizeY, int rotate, RectangleF rect) {
        setCorners(rect, toPage(page, startX, startY, sizeX, sizeY, rotate, rect.left, rect.top),
                toPage(page, startX, startY, sizeX, sizeY, rotate, rect.right, rect.bottom), true);
    }

    public static synchronized void FPDFPageDeviceToPageRect(int page, int startX, int startY, int sizeX, int sizeY, int rotate, Rectangle rect) {
        RectF r = new RectF();
        setCorners(r, toPage(page, startX, startY, sizeX, sizeY, rotate, rect.left, rect.top),
                toPage(page, startX, startY, sizeX, sizeY, rotate, rect.right, rect.bottom), true);
        rect.left = Math.round(r.left);
        rect.top = Math.round(r.top);
        rect.right = Math.round(r.right);
        rect.bottom = Math.round(r.bottom);
    }

    public static synchronized void FPDFPagePageToDevicePoint(int page, int startX, int startY, int sizeX, int sizeY, int rotate, Point point) {
        float[] p = toDevice(page, startX, startY, sizeX, sizeY, rotate, point.x, point.y);
        point.set(Math.round(p[0]), Math.round(p[1]));
    }

    public static synchronized void FPDFPagePageToDevicePointF(int page, int startX, int startY, int sizeX, int sizeY, int rotate, PointF point) {
        float[] p = toDevice(page, startX, startY, sizeX, sizeY, rotate, point.x, point.y);
        point.x = p[0];
        point.y = p[1];
    }

    public static synchronized void FPDFPageDeviceToPagePointF(int page, int startX, int startY, int sizeX, int sizeY, int rotate, PointF point) {
        float[] p = toPage(page, startX, startY, sizeX, sizeY, rotate, point.x, point.y);
        point.x = p[0];
        point.y = p[1];
    }

    /* Rendering */

    /**
     * Every bitmap here is 32-bit ARGB, whatever format is asked for, and keeps its own pixels:
     * no outside buffer is used.
     */
    public static synchronized int FSBitmapCreate(int width, int height, int format, byte[] buffer, int stride) {
        if (width <= 0 || height <= 0) {
            throw new parameterException("Bitmap size " + width + "x" + height);
        }
        FSBitmap bitmap = new FSBitmap();
        bitmap.bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        return add(bitmap);
    }

    public static synchronized void FSBitmapFillColor(int bitmap, int color) {
        get(bitmap, FSBitmap.class).bitmap.eraseColor(color);
    }

    public static synchronized byte[] FSBitmapGetBuffer(int bitmap) {
        Bitmap pixels = get(bitmap, FSBitmap.class).bitmap;
        ByteBuffer buffer = ByteBuffer.allocate(pixels.getByteCount());
        pixels.copyPixelsToBuffer(buffer);
        return buffer.array();
    }

    public static synchronized void FPDFRenderPageStart(int bitmap, int page, int startX, int startY, int sizeX, int sizeY, int rotate, int flags,
            Rectangle clip, int pause) {
        // As in FPDFRenderPageStartWithBitmap, the flags and pause are ignored here. The whole
        // page is drawn within this call, so no render is ever left part way to be continued
        // later.
        render(get(bitmap, FSBitmap.class).bitmap, page, startX, startY, sizeX, sizeY, rotate, clip);
    }

    /**
     * The flags and the annotations' alpha change nothing here (pdfbox draws the page with its
     * annotations), and the page is rendered at once, whatever pausing is asked for.
     */
    public static synchronized void FPDFRenderPageStartWithBitmap(Bitmap bitmap, int page, int startX, int startY, int sizeX, int sizeY,
            int rotate, int flags, Rectangle clip, int pause, int alpha) {
        render(bitmap, page, startX, startY, sizeX, sizeY, rotate, clip);
    }

    private static void render(Bitmap bitmap, int page, int startX, int startY, int sizeX, int sizeY, int rotate, Rectangle clip) {
        checkUnlocked();
        PageRef ref = parsedPage(page);
        Canvas canvas = new Canvas(bitmap);
        if (clip != null) {
            canvas.clipRect(clip.left, clip.top, clip.right, clip.bottom);
        }
        canvas.translate(startX, startY);
        int turns = rotate & 3;
        // pdfbox draws the page upright (its own rotation applied) from the canvas' origin
        if (turns == 1) {
            canvas.translate(sizeX, 0);
        } else if (turns == 2) {
            canvas.translate(sizeX, sizeY);
        } else if (turns == 3) {
            canvas.translate(0, sizeY);
        }
        canvas.rotate(90 * turns);
        float width = turns % 2 == 0 ? sizeX : sizeY;
        float height = turns % 2 == 0 ? sizeY : sizeX;
        try {
            ref.document.renderer.renderPageToGraphics(ref.index, new Paint(Paint.ANTI_ALIAS_FLAG), canvas,
                    width / FPDFPageGetSizeX(page), height / FPDFPageGetSizeY(page));
        } catch (IOException e) {
            throw new errorException("Can't render page " + ref.index + ": " + e.getMessage());
        }
    }

    /* Text */

    /** Collects a page's characters with their boxes, as pdfbox reads them in order. */
    private static class TextCollector extends PDFTextStripper {
        private final TextPage textPage;
        private final PDRectangle box;

        TextCollector(TextPage textPage) throws IOException {
            this.textPage = textPage;
            this.box = textPage.page.page.getCropBox();
            setStartPage(textPage.page.index + 1);
            setEndPage(textPage.page.index + 1);
        }

        @Override
        protected void writeString(String text, List<TextPosition> textPositions) {
            for (TextPosition position : textPositions) {
                float left = box.getLowerLeftX() + position.getXDirAdj();
                float top = box.getUpperRightY() - position.getYDirAdj() + position.getHeightDir();
                float bottom = box.getUpperRightY() - position.getYDirAdj();
                String unicode = position.getUnicode();
                for (int i = 0; i < unicode.length(); i++) {
                    textPage.text.append(unicode.charAt(i));
                    textPage.boxes.add(new RectF(left, top, left + position.getWidthDirAdj(), bottom));
                }
            }
        }

        @Override
        protected void writeWordSeparator() {
            textPage.text.append(' ');
            textPage.boxes.add(null);
        }

        @Override
        protected void writeLineSeparator() {
            textPage.text.append('\n');
            textPage.boxes.add(null);
        }
    }

    public static synchronized int FPDFTextLoadPage(int page) {
        TextPage textPage = new TextPage();
        textPage.page = parsedPage(page);
        try {
            new TextCollector(textPage).writeText(textPage.page.document.pdf, new StringWriter());
        } catch (IOException e) {
            throw new errorException("Can't read the text of page " + textPage.page.index + ": " + e.getMessage());
        }
        // the last line's separator ends no line
        int last = textPage.text.length() - 1;
        if (last >= 0 && textPage.text.charAt(last) == '\n') {
            textPage.text.setLength(last);
            textPage.boxes.remove(last);
        }
        return add(textPage);
    }

    public static synchronized void FPDFTextCloseTextPage(int textPage) {
        remove(textPage, TextPage.class);
    }

    public static synchronized int FPDFTextCountChars(int textPage) {
        return get(textPage, TextPage.class).text.length();
    }

    /**
     * @return count characters from start, fewer at the end of the page
     */
    public static synchronized String FPDFTextGetText(int textPage, int start, int count) {
        StringBuilder text = get(textPage, TextPage.class).text;
        int from = Math.max(0, Math.min(start, text.length()));
        return text.substring(from, Math.max(from, Math.min(text.length(), from + count)));
    }

    public static synchronized long FPDFTextGetUnicode(int textPage, int index) {
        StringBuilder text = get(textPage, TextPage.class).text;
        if (index < 0 || index >= text.length()) {
            throw new parameterException("No character " + index);
        }
        return text.charAt(index);
    }

    public static synchronized char[] FPDFTextGetUnicodeArray(int textPage) {
        return get(textPage, TextPage.class).text.toString().toCharArray();
    }

    /**
     * Counts the rectangles covering count characters from start (all to the end when count is
     * negative): one per stretch of them on a line. FPDFTextGetRect then gives each.
     */
    public static synchronized int FPDFTextCountRects(int textPage, int start, int count) {
        TextPage page = get(textPage, TextPage.class);
        page.rects.clear();
        int end = count < 0 ? page.boxes.size() : Math.min(page.boxes.size(), start + count);
        RectF current = null;
        for (int i = Math.max(0, start); i < end; i++) {
            RectF box = page.boxes.get(i);
            if (box == null) {
                continue;
            }
            if (current != null && Math.abs(box.bottom - current.bottom) < (current.top - current.bottom) / 2) {
                current.set(Math.min(current.left, box.left), Math.max(current.top, box.top), Math.max(current.right, box.right),
                        Math.min(current.bottom, box.bottom));
            } else {
                current = new RectF(box);
                page.rects.add(current);
            }
        }
        return page.rects.size();
    }

    public static synchronized RectangleF FPDFTextGetRect(int textPage, int index) {
        List<RectF> rects = get(textPage, TextPage.class).rects;
        if (index < 0 || index >= rects.size()) {
            throw new parameterException("No rectangle " + index);
        }
        return RectangleF.fromRectF(rects.get(index));
    }

    /**
     * @return the character at (x, y) in page space, or the nearest one within the tolerances, or -1
     */
    public static synchronized int FPDFTextGetCharIndexAtPos(int textPage, float x, float y, int toleranceX, int toleranceY) {
        List<RectF> boxes = get(textPage, TextPage.class).boxes;
        int found = -1;
        float nearest = Float.MAX_VALUE;
        for (int i = 0; i < boxes.size(); i++) {
            RectF box = boxes.get(i);
            if (box == null) {
                continue;
            }
            float dx = Math.max(0, Math.max(box.left - x, x - box.right));
            float dy = Math.max(0, Math.max(box.bottom - y, y - box.top));
            if (dx <= toleranceX && dy <= toleranceY && dx + dy < nearest) {
                nearest = dx + dy;
                found = i;
            }
        }
        return found;
    }

    private static RectF charBox(int textPage, int index) {
        List<RectF> boxes = get(textPage, TextPage.class).boxes;
        if (index < 0 || index >= boxes.size()) {
            throw new parameterException("No character " + index);
        }
        RectF box = boxes.get(index);
        return box != null ? box : new RectF();
    }

    /** Sets origin to the character's baseline start, in page space. */
    public static synchronized void FPDFTextGetCharOrigin(int textPage, int index, Point origin) {
        RectF box = charBox(textPage, index);
        origin.set(Math.round(box.left), Math.round(box.bottom));
    }

    public static synchronized void FPDFTextGetCharBoxF(int textPage, int index, RectangleF box) {
        box.set(charBox(textPage, index));
    }

    /**
     * Counts the segments of text in rect (page space): runs of characters on one line whose
     * centres are in it. FPDFTextGetBoundedSegment then gives each.
     */
    public static synchronized int FPDFTextCountBoundedSegments(int textPage, Rectangle rect) {
        TextPage page = get(textPage, TextPage.class);
        page.segments.clear();
        float top = Math.max(rect.top, rect.bottom);
        float bottom = Math.min(rect.top, rect.bottom);
        int[] segment = null;
        for (int i = 0; i < page.boxes.size(); i++) {
            RectF box = page.boxes.get(i);
            boolean inside = box != null && box.centerX() >= rect.left && box.centerX() <= rect.right
                    && box.centerY() >= bottom && box.centerY() <= top;
            if (inside) {
                if (segment == null) {
                    segment = new int[] { i, 0 };
                    page.segments.add(segment);
                }
                segment[1] = i - segment[0] + 1;
            } else if (box != null || page.text.charAt(i) == '\n') {
                segment = null;
            }
        }
        return page.segments.size();
    }

    public static synchronized void FPDFTextGetBoundedSegment(int textPage, int index, SegmentHelper.Segment segment) {
        List<int[]> segments = get(textPage, TextPage.class).segments;
        if (index < 0 || index >= segments.size()) {
            throw new parameterException("No segment " + index);
        }
        segment.start = segments.get(index)[0];
        segment.count = segments.get(index)[1];
    }

    /* Search */

    /**
     * Starts a search of pattern from startIndex: the search is at its first match (or at none,
     * index -1). An empty pattern starts no search and gives 0.
     */
    public static synchronized int FPDFTextFindStart(int textPage, String pattern, long flags, int startIndex) {
        Find find = new Find();
        find.textPage = get(textPage, TextPage.class);
        if (pattern == null || pattern.length() == 0) {
            return 0;
        }
        find.pattern = pattern;
        find.flags = flags;
        find.index = match(find, Math.max(0, startIndex));
        return add(find);
    }

    /**
     * @return 1 when the search went on to a next match, 0 when there is none
     */
    public static synchronized int FPDFTextFindNext(int find) {
        Find search = get(find, Find.class);
        if (search.index >= 0) {
            search.index = match(search, search.index + 1);
        }
        return search.index >= 0 ? 1 : 0;
    }

    public static synchronized int FPDFTextGetSchResultIndex(int find) {
        return get(find, Find.class).index;
    }

    /**
     * @return 0 when the search was closed, -1 when there was no such search
     */
    public static synchronized int FPDFTextFindClose(int find) {
        if (!(HANDLES.get(find) instanceof Find)) {
            return -1;
        }
        HANDLES.remove(find);
        return 0;
    }

    private static int match(Find find, int from) {
        boolean matchCase = (find.flags & FIND_MATCH_CASE) != 0;
        String text = matchCase ? find.textPage.text.toString() : find.textPage.text.toString().toLowerCase();
        String pattern = matchCase ? find.pattern : find.pattern.toLowerCase();
        for (int index = text.indexOf(pattern, from); index >= 0; index = text.indexOf(pattern, index + 1)) {
            int end = index + pattern.length();
            boolean whole = (index == 0 || !Character.isLetterOrDigit(text.charAt(index - 1)))
                    && (end == text.length() || !Character.isLetterOrDigit(text.charAt(end)));
            if (whole || (find.flags & FIND_WHOLE_WORD) == 0) {
                return index;
            }
        }
        return -1;
    }
}
