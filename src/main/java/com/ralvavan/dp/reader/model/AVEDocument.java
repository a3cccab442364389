/*
 * Holds the parsed model of one document and answers lookups across it. Articles are registered
 * through addArticle, which gives each one its index and clears the cached element-to-page map;
 * that map and the element search walk every article, layout and page on demand. Scenes are kept
 * in two maps that addScene fills together, one for the spread and one for the frame. Paths to
 * resources and to the search databases are built from the document folder given at construction.
 * Most other members are plain settings and interface descriptions.
 */
package com.ralvavan.dp.reader.model;

import android.content.Context;
import android.graphics.Point;

import com.ralvavan.dp.reader.model.annotations.AnnotationsManager;
import com.ralvavan.dp.reader.model.gui.GalleryDescription;
import com.ralvavan.dp.reader.model.gui.MenuBarDescription;
import com.ralvavan.dp.reader.model.gui.SectionList;
import com.ralvavan.dp.reader.model.gui.SideToolbarDescription;
import com.ralvavan.dp.reader.model.gui.TocEntry;
import com.ralvavan.dp.reader.model.layoutelements.LESubLayoutDescription;
import com.ralvavan.dp.reader.model.stats.StatSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A document opened by the reader: its articles (each with its pages in the document's layouts),
 * its anchors and scenes, how it is navigated, its settings and its interface (menu bar, side
 * toolbar, table of contents, sections, gallery). Built by the document parser.
 */
public class AVEDocument {

    /**
     * How the reader moves between articles.
     */
    public enum NavigationModeType {
        NONE, SCROLL, SWIPE
    }

    /**
     * File name shared by the shipped search index and the locally built one.
     */
    public static final String SEARCH_DB_NAME = "search.db";

    private final String documentPath;
    private String issueId;
    /**
     * Kept in step with readerSettings by setDocumentType.
     */
    private Constants.AVEDocumentType documentType = Constants.AVEDocumentType.AVEDocumentTypeAve;
    private ReaderSettings readerSettings = new ReaderSettings();
    private ReflowSettings reflowSettings = new ReflowSettings();
    private AVEDocumentStatus documentStatus = new AVEDocumentStatus();

    private List<LayoutDescription> layoutDescriptions = new ArrayList<LayoutDescription>();
    private List<Article> articles = new ArrayList<Article>();
    private String summaryArticleId;
    private Map<String, Anchor> anchors = new HashMap<String, Anchor>();
    /**
     * Scene id to the spread holding it, stored under its Page type.
     */
    private Map<String, Page> scenes = new HashMap<String, Page>();
    /**
     * Filled together with scenes by addScene, under the same scene ids.
     */
    private Map<String, Constants.Rect> sceneRects = new HashMap<String, Constants.Rect>();
    /**
     * Element id to scene id, filled through setSceneOfLayoutElement.
     */
    private Map<String, String> elementScenes = new HashMap<String, String>();
    /**
     * Cache built lazily by getLayoutElementByPage; null means not built yet or dropped by
     * addArticle.
     */
    private Map<String, Point> layoutElementByPage;
    private List<Reader> readers = new ArrayList<Reader>();
    private List<StatSettings> statsSettings = new ArrayList<StatSettings>();

    /**
     * By default, articles are swiped, and both the article session and the last page read are
     * saved.
     */
    private NavigationModeType articleNavigation = NavigationModeType.SWIPE;
    private boolean swipeEnabled = true;
    private int pagingMode;
    private boolean rightToLeftMode;
    private boolean fadeTransitionEnable;
    private boolean articleSessionSaved = true;
    private boolean lastPageReadSaved = true;

    private MenuBarDescription menuBar;
    private SideToolbarDescription sideToolbarDescription;
    private TocEntry tocContent;
    private SectionList sectionList;
    private GalleryDescription gallery;
    private AnnotationsManager annotationsManager;

    /**
     * @param documentPath the folder holding the document
     */
    public AVEDocument(String documentPath) {
        this.documentPath = documentPath;
    }

    public String getDocumentPath() {
        return documentPath;
    }

    /**
     * @return the absolute path of a resource: its own when it has one, else its relative path in
     * the document folder (a URL stays as written).
     */
    public String getPathForFileSource(FileSource fileSource) {
        // Resolution order: absolute path first, then a URL kept as written, then the relative
        // path joined to the folder, so folder /doc with images/a.png gives /doc/images/a.png.
        if (fileSource.getAbsoluteFilePath() != null) {
            return fileSource.getAbsoluteFilePath();
        }
        if (fileSource.getType() == Constants.FileSourceType.URL) {
            return fileSource.getRelativePath();
        }
        return documentPath + File.separator + fileSource.getRelativePath();
    }

    public String getIssueId() {
        return issueId;
    }

    public void setIssueId(String issueId) {
        this.issueId = issueId;
    }

    public Constants.AVEDocumentType getDocumentType() {
        return documentType;
    }

    /**
     * Sets the document's type, for its settings too.
     */
    public void setDocumentType(Constants.AVEDocumentType documentType) {
        this.documentType = documentType;
        // The settings get the same type, so the two never disagree after this call.
        readerSettings.setDocumentType(documentType);
    }

    public ReaderSettings getReaderSettings() {
        return readerSettings;
    }

    public ReflowSettings getReflowSettings() {
        return reflowSettings;
    }

    public AVEDocumentStatus getDocumentStatus() {
        return documentStatus;
    }

    /* Layouts and articles */

    public List<LayoutDescription> getLayoutDescriptions() {
        // Returns the live list, so changes made by callers reach the document.
        return layoutDescriptions;
    }

    public void addLayoutDescription(LayoutDescription layoutDescription) {
        layoutDescriptions.add(layoutDescription);
    }

    /**
     * @return the document's layout made for the screen's orientation, else its first one.
     */
    public LayoutDescription getBestLayout(Context context) {
        return LayoutDescription.getBestLayout(layoutDescriptions, context);
    }

    public boolean isAvailableHLayout() {
        return hasLayout(LayoutDescription.LAYOUT_ORIENTATION_HORIZONTAL);
    }

    public boolean isAvailableVLayout() {
        return hasLayout(LayoutDescription.LAYOUT_ORIENTATION_VERTICAL);
    }

    /**
     * True as soon as one layout has the orientation; false for an empty list.
     */
    private boolean hasLayout(int orientation) {
        for (LayoutDescription layoutDescription : layoutDescriptions) {
            if (layoutDescription.getOrientation() == orientation) {
                return true;
            }
        }
        return false;
    }

    public List<Article> getArticles() {
        return articles;
    }

    public Article getArticle(int index) {
        // Throws for an index out of range rather than returning null.
        return articles.get(index);
    }

    /**
     * Appends an article; its pages learn their article index.
     */
    public void addArticle(Article article) {
        article.setDocument(this);
        // The index is the list size before adding, so indexes follow insertion order from 0.
        article.setIndex(articles.size());
        articles.add(article);
        // The new article's elements must enter the element-to-page map, so the cache is dropped
        // and rebuilt on next use.
        layoutElementByPage = null;
    }

    /**
     * @return the index of the article with that id, or -1.
     */
    public int getIndexForArticle(String articleId) {
        for (int i = 0; i < articles.size(); i++) {
            // The first match wins when ids repeat; the result is -1 when no article matches.
            if (articles.get(i).getID().equals(articleId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return the index of the summary article, or 0 (the first article) when the document names
     * none.
     */
    public int getIndexForSummaryArticle() {
        // An id that names no article also falls back to 0, not just a null one.
        int index = summaryArticleId == null ? -1 : getIndexForArticle(summaryArticleId);
        return index < 0 ? 0 : index;
    }

    public void setSummaryArticleId(String summaryArticleId) {
        this.summaryArticleId = summaryArticleId;
    }

    /**
     * @return the page at that index of the article, in the best layout, or null.
     */
    public Page getPage(Context context, int articleIndex, int pageIndex) {
        // An article index out of range throws before any page is looked up.
        return getArticle(articleIndex).getPage(context, pageIndex);
    }

    /**
     * @return the page (or the page of a spread) with that id in the best layout, or null.
     */
    public Page getPageWithPageId(Context context, String pageId) {
        for (Article article : articles) {
            // Only each article's best layout is searched; an article without it is skipped.
            Layout layout = article.getLayout(article.getBestLayout(context));
            if (layout == null) {
                continue;
            }
            for (Page page : layout.getPages()) {
                // The id is matched against the page's index string, and a spread is checked
                // itself before its pages.
                if (pageId.equals(page.getIndex())) {
                    return page;
                }
                if (page instanceof Spread) {
                    for (Page spreadPage : ((Spread) page).getPages()) {
                        if (pageId.equals(spreadPage.getIndex())) {
                            // When the id names a page inside a spread, that page is returned, not
                            // the spread.
                            return spreadPage;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * @return the index of the first article with a page showing that page (from 0) of the PDF,
     * or -1.
     */
    public int getIndexArticleFromPageIndexAVEPDF(int pdfPageIndex) {
        String wanted = String.valueOf(pdfPageIndex);
        for (int i = 0; i < articles.size(); i++) {
            // All layouts are searched, not just the best one, and the first article found wins.
            for (Layout layout : articles.get(i).getLayouts()) {
                for (Page page : layout.getPages()) {
                    // The page index holds PDF page numbers separated by semicolons: for page 4, a
                    // page with 3;4 matches while one with 14 does not, since whole entries are
                    // compared.
                    if (page.getPageIndex() != null && Arrays.asList(page.getPageIndex().split(";")).contains(wanted)) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    /* Elements, anchors and scenes */

    /**
     * @return the description with that id on any page of any layout (sub-layouts' pages
     * included), or null.
     */
    public LayoutElementDescription findLayoutElementDescriptionByID(String elementId) {
        for (Article article : articles) {
            for (Layout layout : article.getLayouts()) {
                // Every layout of every article is searched, so the first layout holding the id
                // wins.
                for (Page page : layout.getPages()) {
                    LayoutElementDescription found = findInPage(page, elementId);
                    if (found != null) {
                        return found;
                    }
                }
            }
        }
        return null;
    }

    private static LayoutElementDescription findInPage(Page page, String elementId) {
        // Background elements are searched before the page's own elements.
        List<LayoutElementDescription> descriptions = new ArrayList<LayoutElementDescription>(page.getBackgroundElements());
        descriptions.addAll(page.getLayoutElements());
        for (LayoutElementDescription description : descriptions) {
            // equals is called on elementId, so descriptions without an id are passed over;
            // elementId itself must not be null.
            if (elementId.equals(description.getID())) {
                return description;
            }
            // Recurses depth first into the sub-layout's pages, after its own id has been checked.
            if (description instanceof LESubLayoutDescription) {
                for (Page subPage : ((LESubLayoutDescription) description).getPages()) {
                    LayoutElementDescription found = findInPage(subPage, elementId);
                    if (found != null) {
                        return found;
                    }
                }
            }
        }
        return null;
    }

    /**
     * @return for each element id, where its page is: x the article index, y the page index in
     * the article (the first layout holding it wins).
     */
    public Map<String, Point> getLayoutElementByPage() {
        // Built on the first call and reused until addArticle drops it.
        if (layoutElementByPage == null) {
            Map<String, Point> map = new HashMap<String, Point>();
            for (Article article : articles) {
                for (Layout layout : article.getLayouts()) {
                    for (Page page : layout.getPages()) {
                        for (LayoutElementDescription description : page.getLayoutElements()) {
                            // Elements without an id are left out, and only the first page an id
                            // appears on is kept; background elements and sub-layout pages are not
                            // indexed here, unlike in findLayoutElementDescriptionByID.
                            if (description.getID() != null && !map.containsKey(description.getID())) {
                                map.put(description.getID(), new Point(page.getArticleIndex(), page.getIndexInArticle()));
                            }
                        }
                    }
                }
            }
            // The field is assigned only after the map is complete.
            layoutElementByPage = map;
        }
        return layoutElementByPage;
    }

    public Map<String, Anchor> getAnchors() {
        return anchors;
    }

    public Anchor getAnchor(String name) {
        return anchors.get(name);
    }

    public void addAnchor(Anchor anchor) {
        // Keyed by name, so a later anchor with the same name replaces the earlier one.
        anchors.put(anchor.getName(), anchor);
    }

    /**
     * @return the scenes, by id: the spread each one is on.
     */
    public Map<String, Page> getScenes() {
        return scenes;
    }

    /**
     * @return the scenes' frames in their spread, by scene id.
     */
    public Map<String, Constants.Rect> getSceneRect() {
        return sceneRects;
    }

    public void addScene(String sceneId, Spread spread, Constants.Rect rect) {
        // Both maps are written under the same scene id.
        scenes.put(sceneId, spread);
        sceneRects.put(sceneId, rect);
    }

    public String getSceneIdOfLayoutElement(String elementId) {
        return elementScenes.get(elementId);
    }

    public void setSceneOfLayoutElement(String elementId, String sceneId) {
        elementScenes.put(elementId, sceneId);
    }

    public List<Reader> getReaders() {
        return readers;
    }

    public List<StatSettings> getStatsSettings() {
        return statsSettings;
    }

    /* Navigation */

    public NavigationModeType getArticleNavigation() {
        return articleNavigation;
    }

    public void setArticleNavigation(NavigationModeType articleNavigation) {
        this.articleNavigation = articleNavigation;
    }

    public boolean isSwipeEnabled() {
        return swipeEnabled;
    }

    public void setSwipeEnabled(boolean swipeEnabled) {
        this.swipeEnabled = swipeEnabled;
    }

    /**
     * @return 0 when an article's pages scroll vertically, 1 when they page horizontally and an
     * article opens at its first or last page depending on the way it is entered.
     */
    public int getPagingMode() {
        return pagingMode;
    }

    public void setPagingMode(int pagingMode) {
        this.pagingMode = pagingMode;
    }

    public boolean isRightToLeftMode() {
        return rightToLeftMode;
    }

    public void setRightToLeftMode(boolean rightToLeftMode) {
        this.rightToLeftMode = rightToLeftMode;
    }

    public boolean hasFadeTransitionEnable() {
        return fadeTransitionEnable;
    }

    public void setFadeTransitionEnable(boolean fadeTransitionEnable) {
        this.fadeTransitionEnable = fadeTransitionEnable;
    }

    public boolean isArticleSessionSaved() {
        return articleSessionSaved;
    }

    public void setArticleSessionSaved(boolean articleSessionSaved) {
        this.articleSessionSaved = articleSessionSaved;
    }

    public boolean isLastPageReadSaved() {
        return lastPageReadSaved;
    }

    public void setLastPageReadSaved(boolean lastPageReadSaved) {
        this.lastPageReadSaved = lastPageReadSaved;
    }

    /* Search */

    /**
     * @return the search index shipped with the document.
     */
    public String getSearchDBPath() {
        // Builds the path only; hasZaveSearchIndexDB checks whether the file exists.
        return documentPath + File.separator + SEARCH_DB_NAME;
    }

    public boolean hasZaveSearchIndexDB() {
        // Checked on disk at each call, not cached.
        return new File(getSearchDBPath()).exists();
    }

    /**
     * @return the search index the reader builds, in the document's cache folder.
     */
    public String getLocalSearchDBPath() {
        // Uses the same file name as the shipped index, kept apart in the folder's .cache
        // subfolder.
        return documentPath + File.separator + ".cache" + File.separator + SEARCH_DB_NAME;
    }

    /* Interface */

    /**
     * @return the document's menu bar, or null for the default one.
     */
    public MenuBarDescription getMenuBar() {
        return menuBar;
    }

    public void setMenuBar(MenuBarDescription menuBar) {
        this.menuBar = menuBar;
    }

    public SideToolbarDescription getSideToolbarDescription() {
        return sideToolbarDescription;
    }

    public void setSideToolbarDescription(SideToolbarDescription sideToolbarDescription) {
        this.sideToolbarDescription = sideToolbarDescription;
    }

    /**
     * @return the root of the table of contents, or null.
     */
    public TocEntry getTocContent() {
        return tocContent;
    }

    public void setTocContent(TocEntry tocContent) {
        this.tocContent = tocContent;
    }

    public SectionList getSectionList() {
        return sectionList;
    }

    public void setSectionList(SectionList sectionList) {
        this.sectionList = sectionList;
    }

    public GalleryDescription getGallery() {
        return gallery;
    }

    public void setGallery(GalleryDescription gallery) {
        this.gallery = gallery;
    }

    /**
     * @return the store of the issue's bookmarks and notes the reader opened for this document
     */
    public AnnotationsManager getAnnotationsManager() {
        return annotationsManager;
    }

    public void setAnnotationsManager(AnnotationsManager annotationsManager) {
        this.annotationsManager = annotationsManager;
    }
}
