/*
 * Holds one page's data and counts its loaded elements. addLayoutElement sets the element's parent
 * page and hooks one shared listener to its status. On every state change that listener recounts
 * the Loaded elements and writes the count into the page's PageStatus. Background elements get the
 * parent page but no listener, so they are never counted. The layout link is transient and set by
 * package code (Spread passes its own to its pages); with no layout, the methods that reach the
 * article or the document return null or the page's own value.
 */
package com.ralvavan.dp.reader.model;

import android.content.Context;

import com.ralvavan.dp.reader.model.layoutelements.LEMarkerDescription;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One page of an article in one layout: its size, its elements (with the background ones apart),
 * where it sits in the document (article, index in the article, index in its spread, pages of the
 * PDF it shows), and its status.
 */
public class Page implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The page's id, distinct from pageIndex, which names the PDF pages shown.
     */
    private String index;
    private String name;
    private String pageIndex;
    private int indexInPDF;
    private int articleIndex;
    private int indexInArticle;
    private int indexInSpread;
    private Constants.Size size;
    /**
     * -1 until the document gives a mode.
     */
    private int pageContentMode = -1;
    private int alignmentPosition;
    private String thumbnailFilePath;
    private String previewFilePath;
    private String statTag;
    /**
     * Zoom is allowed until autorizeScale turns it off.
     */
    private boolean scaleAutorized = true;
    private ReaderSettings readerSettings;
    private List<LayoutElementDescription> layoutElements = new ArrayList<LayoutElementDescription>();
    private List<LayoutElementDescription> backgroundElements = new ArrayList<LayoutElementDescription>();
    private List<ReadingMotion> readingMotions = new ArrayList<ReadingMotion>();
    private PageStatus status = new PageStatus();
    /**
     * Transient: not kept through serialization, so a deserialized page answers as if it had no
     * layout until setLayout runs again.
     */
    private transient Layout layout;
    /**
     * Transient, made on the first add; one instance serves every element of the page.
     */
    private transient PropertyChangeListener elementStateListener;

    /**
     * @param index the page's id in the document
     * @param size the page's size, in the layout's units
     */
    public Page(String index, Constants.Size size) {
        this.index = index;
        this.size = size;
    }

    /**
     * @return the page's id in the document.
     */
    public String getIndex() {
        return index;
    }

    /**
     * @return the page's name; a spread's is its pages' names joined by ';'.
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the indexes (from 0) of the PDF pages shown, joined by ';' for a spread, e.g. "3;4".
     */
    public String getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(String pageIndex) {
        this.pageIndex = pageIndex;
    }

    public int getIndexInPDF() {
        return indexInPDF;
    }

    public void setIndexInPDF(int indexInPDF) {
        this.indexInPDF = indexInPDF;
    }

    public int getArticleIndex() {
        return articleIndex;
    }

    public int getIndexInArticle() {
        return indexInArticle;
    }

    /**
     * Places the page in the document.
     */
    public void setPosition(int articleIndex, int indexInArticle) {
        this.articleIndex = articleIndex;
        this.indexInArticle = indexInArticle;
    }

    public int getIndexInSpread() {
        return indexInSpread;
    }

    /**
     * Package-private: Spread.addPage sets it to the number of pages already in the spread.
     */
    void setIndexInSpread(int indexInSpread) {
        this.indexInSpread = indexInSpread;
    }

    public Constants.Size getSize() {
        return size;
    }

    /**
     * @return how the page is fitted in its frame: 1 fit, 2 and 4 fill, any other fit at the
     * largest scale; -1 when the document doesn't say.
     */
    public int getPageContentMode() {
        return pageContentMode;
    }

    public void setPageContentMode(int pageContentMode) {
        this.pageContentMode = pageContentMode;
    }

    public int getAlignmentPosition() {
        return alignmentPosition;
    }

    public void setAlignmentPosition(int alignmentPosition) {
        this.alignmentPosition = alignmentPosition;
    }

    /**
     * @return the thumbnail's path; a spread's may hold one per page, joined by ';'.
     */
    public String getThumbnailFilePath() {
        return thumbnailFilePath;
    }

    public void setThumbnailFilePath(String thumbnailFilePath) {
        this.thumbnailFilePath = thumbnailFilePath;
    }

    public String getPreviewFilePath() {
        return previewFilePath;
    }

    public void setPreviewFilePath(String previewFilePath) {
        this.previewFilePath = previewFilePath;
    }

    public String getStatTag() {
        return statTag;
    }

    public void setStatTag(String statTag) {
        this.statTag = statTag;
    }

    /**
     * Lets the page be zoomed or not (a sub-layout's pages follow the sub-layout's settings).
     */
    public void autorizeScale(boolean scaleAutorized) {
        this.scaleAutorized = scaleAutorized;
    }

    public boolean isScaleAutorized() {
        return scaleAutorized;
    }

    /**
     * @return the settings given to this page, else its document's.
     */
    public ReaderSettings getReaderSettings() {
        // A page with no settings of its own, in a layout whose article belongs to a document,
        // returns the document's settings; if any link of that chain is missing it returns its own
        // value, null.
        if (readerSettings == null && layout != null && layout.getArticle() != null
                && layout.getArticle().getDocument() != null) {
            return layout.getArticle().getDocument().getReaderSettings();
        }
        return readerSettings;
    }

    public void setReaderSettings(ReaderSettings readerSettings) {
        this.readerSettings = readerSettings;
    }

    public List<LayoutElementDescription> getLayoutElements() {
        return layoutElements;
    }

    public List<LayoutElementDescription> getBackgroundElements() {
        return backgroundElements;
    }

    /**
     * @return the page's markers, in the order of its elements.
     */
    public List<LEMarkerDescription> getMarkers() {
        // Only layout elements are searched, not background ones; the list is built anew on each
        // call.
        List<LEMarkerDescription> markers = new ArrayList<LEMarkerDescription>();
        for (LayoutElementDescription description : layoutElements) {
            if (description instanceof LEMarkerDescription) {
                markers.add((LEMarkerDescription) description);
            }
        }
        return markers;
    }

    /**
     * Adds an element on the page; its loads are counted in the page status.
     */
    public void addLayoutElement(LayoutElementDescription description) {
        description.setParentPage(this);
        layoutElements.add(description);
        // The count is refreshed only when a state changes, so an element added while already
        // Loaded is counted at the next change of any element.
        description.getStatus().addPropertyChangeListener(Status.Properties.STATE.toString(), getElementStateListener());
    }

    /**
     * Adds an element drawn under the others (a PDF page, a background image).
     */
    public void addBackgroundElement(LayoutElementDescription description) {
        description.setParentPage(this);
        // No status listener is attached here, so background elements stay out of the loaded
        // count.
        backgroundElements.add(description);
    }

    /**
     * @return the steps of guided reading on this page, in reading order.
     */
    public List<ReadingMotion> getReadingMotions() {
        return readingMotions;
    }

    private PropertyChangeListener getElementStateListener() {
        if (elementStateListener == null) {
            elementStateListener = new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent event) {
                    // Recounting from scratch keeps the count right when an element leaves Loaded;
                    // three elements of which two are Loaded give 2, whichever one changed.
                    int loaded = 0;
                    for (LayoutElementDescription description : layoutElements) {
                        if (description.getStatus().getState() == Status.LoadState.Loaded) {
                            loaded++;
                        }
                    }
                    // PageStatus fires NBLELOADED only when the count differs from the previous
                    // one.
                    status.setNbLELoaded(loaded);
                }
            };
        }
        return elementStateListener;
    }

    public PageStatus getStatus() {
        return status;
    }

    /**
     * @return the layout the page's article is best shown in on this screen.
     */
    public LayoutDescription getBestLayout(Context context) {
        // null when the page has no layout or the layout has no article.
        return layout != null && layout.getArticle() != null ? layout.getArticle().getBestLayout(context) : null;
    }

    /**
     * @return the layout of the page's article made for that orientation (see LayoutDescription),
     * or null.
     */
    public LayoutDescription findRefLayoutByOrientation(int orientation) {
        if (layout != null && layout.getArticle() != null) {
            // Returns the first of the article's layouts, in list order, that has that
            // orientation.
            for (Layout articleLayout : layout.getArticle().getLayouts()) {
                if (articleLayout.getLayoutDescription().getOrientation() == orientation) {
                    return articleLayout.getLayoutDescription();
                }
            }
        }
        return null;
    }

    Layout getLayout() {
        return layout;
    }

    /**
     * Package-private; Spread overrides it to pass the layout on to its pages.
     */
    void setLayout(Layout layout) {
        this.layout = layout;
    }
}
