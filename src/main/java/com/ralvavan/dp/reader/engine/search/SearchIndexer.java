/*
 * Builds and queries a full-text index of the text in a document's PDF pages. openDatabase either
 * opens the search database the document reports at getSearchDBPath, or opens the local one
 * managed by SearchDatabaseHelper for indexing. indexDocument walks articles, layouts and spreads,
 * extracts each PDF page's text and stores it through insertPage, resuming after the last stored
 * page if an earlier run stopped, then records completion in Indexed. search runs a prefix MATCH
 * query and readResults turns the rows into SearchResult objects. openDatabase must run first;
 * until it succeeds, the database methods do nothing and return null, -1 or false.
 */
package com.ralvavan.dp.reader.engine.search;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.ralvavan.dp.reader.layoutelements.pdf.tile.PdfContainerNewLib;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Article;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.Layout;
import com.ralvavan.dp.reader.model.LayoutDescription;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.Spread;
import com.ralvavan.dp.reader.model.SpreadHelper;
import com.ralvavan.dp.reader.model.layoutelements.LEBackgroundPDFDescription;

import java.util.ArrayList;
import java.util.List;

public class SearchIndexer {

	private AVEDocument document;

	private SearchDatabaseHelper dbHelper;
	private SQLiteDatabase database;
	/**
	 * Static, so the last query is shared by every indexer instance; search sets it and
	 * clearCurrentQuery empties it.
	 */
	private static String currentQuery;

	public static String getCurrentQuery()
	{
		return currentQuery;
	}
	 
	
	public static void clearCurrentQuery()
	{
		currentQuery = "";
	}
	
	public SearchIndexer(Context context, AVEDocument document) {
		this.document = document;
        // The helper does not open the file here; that happens in openDatabase when the document
        // reports no search database.
        dbHelper = new SearchDatabaseHelper(context, this.document.getLocalSearchDBPath());
	}

	/**
	 * Checked by search, insertPage, isIndexed, findLastPage and indexDocument; stays false until
	 * openDatabase succeeds.
	 */
	boolean databaseOpened;

	public void openDatabase() {

		try {
			if (document != null) {
                if(document.hasZaveSearchIndexDB()){
                    // The flags carry no read-only bit, so the file opens read-write, but it is
                    // not created, so a missing file throws and leaves databaseOpened false.
                    database = SQLiteDatabase.openDatabase(document.getSearchDBPath(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
                    databaseOpened = true;
                }else{ // need to index
                    // getWritableDatabase creates the file and runs onCreate or onUpgrade as
                    // needed, so the schema exists before indexing starts.
                    database = dbHelper.getWritableDatabase();
                    databaseOpened = true;
                }
			}
        } catch (Exception e) {
            e.printStackTrace();
            databaseOpened = false;
        }
    }

    /**
     * Columns follow the search SELECT: 0 ArticleId through 6 PreviewPath, 7 IssueId (not read), 8
     * the snippet. Stored paths are relative, so the document folder and a slash are prefixed,
     * e.g. folder /x/doc and PdfPath a.pdf give /x/doc/a.pdf. Paths use the indexer's own
     * document, while the caption lookup uses the document argument. The cursor is closed here.
     */
    protected List<SearchResult> readResults(Context context, AVEDocument document, String query, Cursor cursor) {

        List<SearchResult> results = new ArrayList<SearchResult>();
        while (cursor.moveToNext()) {
            SearchResult result = new SearchResult();
            result.query = query;
            result.articleId = cursor.getInt(0);
            result.layoutCode = cursor.getString(1);
            result.spreadId = cursor.getInt(2);
            result.pageId = cursor.getInt(3);
            result.indexInPdf = cursor.getInt(4);
            result.pdfPath = this.document.getDocumentPath()+"/"+cursor.getString(5);
            result.previewPath = this.document.getDocumentPath()+"/"+cursor.getString(6);
            result.snippet = cursor.getString(8);

            // spreadId holds the spread's index within the article and pageId the index inside the
            // spread, the pair the caption helper takes.
            result.pageCaption = SpreadHelper.getPageCaptionForDisplay(document.getPage(context, result.articleId, result.spreadId), result.pageId);
            results.add(result);
        }
        cursor.close();

        return results;
    }

    /**
     * Returns null, not an empty list, when the database is not open; synchronized with the insert
     * and index-state methods, which share the same database object.
     */
    public synchronized List<SearchResult> search(Context context, AVEDocument document, String query) {

        currentQuery = query;
        List<SearchResult> results = null;
        if (databaseOpened) {
            // PageContent is joined to Page on rowid because insertPage gives both rows the same
            // rowid; snippet() wraps matched terms in bold colored HTML that SearchItemView
            // renders.
            String sql = "SELECT ArticleId, LayoutCode, SpreadId, Page.PageId, IndexInPdf, PdfPath, PreviewPath, IssueId, snippet(PageContent,'<b><font color=\"#73cdff\">','</font></b>') FROM Page JOIN PageContent ON Page.rowid = PageContent.rowid AND PageContent MATCH ?";
            // The trailing star turns the last term into a prefix match, so harb also finds
            // harbour.
            String argv[] = new String[] {query + "*"};
            Cursor cursor = database.rawQuery(sql, argv);
            results = readResults(context, document, query, cursor);
        }
        return results;
    }

    private final String searchQuerySql = "SELECT ArticleId, LayoutCode, SpreadId, Page.PageId, IndexInPdf, PdfPath, PreviewPath, IssueId, snippet(PageContent,'<b><font color=\"#73cdff\">','</font></b>') FROM Page JOIN PageContent ON Page.rowid = PageContent.rowid";

	/**
	 * A row is written only while none exists, so repeated calls leave one row; since isIndexed
	 * only checks that a row exists, even markIndexed(false) makes later isIndexed calls return
	 * true.
	 */
	public synchronized void markIndexed(boolean indexed) {

		if (database != null && !isIndexed()) {
			ContentValues cv = new ContentValues();
			cv.put("IsIndexed", indexed?1:0);
			database.insert("Indexed", null, cv);
		}
	}

	/**
	 * Page metadata and the text go into Page and PageContent in one transaction, and PageContent
	 * reuses the Page rowid so the search join matches. If either insert throws, the exception is
	 * logged, setTransactionSuccessful is skipped and endTransaction rolls both back. Returns -1
	 * when the database is not open.
	 */
	public synchronized long insertPage(int articleId, String layoutCode, int spreadId, int pageId, String pdfPath, String previewPath, String pageName, int indexInPdf, String content) {

		long rowid = -1;
		if (databaseOpened) {
			database.beginTransaction();
			try {

                ContentValues values = new ContentValues();
                values.put("ArticleId", articleId);
                values.put("LayoutCode", layoutCode);
                values.put("SpreadId", spreadId);
                values.put("PageId", pageId);
                values.put("PdfPath", pdfPath);
                values.put("PreviewPath", previewPath);
                values.put("PageName", pageName);
                values.put("IndexInPdf", indexInPdf);

                rowid = database.insert("Page", null, values);
                ContentValues values2 = new ContentValues();
                values2.put("rowid", rowid);
                values2.put("Content", content);
                database.insert("PageContent", null, values2);

                database.setTransactionSuccessful();
			} catch (Exception e) {
                e.printStackTrace();
            }
			finally {
				database.endTransaction();
			}
		}

		return rowid;
	}

	public synchronized boolean isIndexed() {

		boolean indexed = false;
		if (databaseOpened) {

			String[] columns = new String[] {"IsIndexed"};
			Cursor cursor = database.query("Indexed", columns, null, null, null, null, null);
			// Any row in Indexed counts as indexed; the IsIndexed value is never read.
			indexed = cursor.moveToFirst();
			cursor.close();
		}

		return indexed;
	}

    /**
     * Takes the last row of a SELECT without ORDER BY as the most recently inserted page;
     * indexDocument uses it as the resume point, and its pageId holds the spread index.
     */
    public SearchResult findLastPage() {
        SearchResult result = null;
        if (databaseOpened) {
            String sql = "SELECT ArticleId, LayoutCode, SpreadId, Page.PageId From Page";
            Cursor c = database.rawQuery(sql, null);
            if(c.moveToLast()){
                result = new SearchResult();
                result.articleId = c.getInt(0);
                result.layoutCode = c.getString(1);
                result.spreadId = c.getInt(2);
                result.pageId = c.getInt(3);
            }
            c.close();
        }
        return result;
    }

    /**
     * Runs synchronously and opens every PDF, so it can take long. An exception anywhere stops the
     * walk and is logged without calling markIndexed, so a later call resumes from the last stored
     * page.
     */
    public void indexDocument(){
        try {
            if (databaseOpened && !isIndexed()) {
                long timeDebut = SystemClock.currentThreadTimeMillis();
                SearchResult lastPage = findLastPage();
                // While pass is false, elements are skipped until the resume point; with no stored
                // pages indexing starts at once.
                boolean pass = false;
                int articleIdToStart = -1;
                int spreadIdToStart = -1;
                int spreadIndexToStart = -1;
                if(lastPage != null){
                    articleIdToStart = lastPage.getArticleId();
                    spreadIdToStart = lastPage.getSpreadId();
                    // the PageId column stores the spread index
                    spreadIndexToStart = lastPage.getPageId();
                } else{
                    pass = true;
                }

                for (Article a : this.document.getArticles()) {
                    for (Layout l : a.getLayouts()) {
                        for(Page p : l.getPages())
                        {
                            // Counts PDF backgrounds within one spread; the value becomes the
                            // stored PageId and selects the thumbnail.
                            int spreadIndex = 0;
                            if(p instanceof Spread) {
                                List<LayoutElementDescription> leDescs = p.getBackgroundElements();
                                for (LayoutElementDescription led : leDescs) {
                                    if (led instanceof LEBackgroundPDFDescription && p instanceof Spread) {
                                        if(pass) {

                                            String path = ((LEBackgroundPDFDescription) led).getFileSource().getAbsoluteFilePath();
                                            // The shared PDF container is reopened for each
                                            // background element, and getText reads from the file
                                            // opened last.
                                            PdfContainerNewLib.getInstance().open(path);
                                            int indexInPdf = ((LEBackgroundPDFDescription) led).getPageIndex();
                                            String text = PdfContainerNewLib.getInstance().getText(indexInPdf);
                                            // Pages with no text are not stored, but spreadIndex
                                            // still advances below.
                                            if (!TextUtils.isEmpty(text)) {
                                                String previewPath = p.getThumbnailFilePath();
                                                // Several thumbnails can be joined with semicolons:
                                                // a.jpg;b.jpg with spreadIndex 1 gives b.jpg. If the
                                                // index is past the list, the whole string is kept.
                                                if (!TextUtils.isEmpty(previewPath) && previewPath.contains(";")) {
                                                    String[] thumbs = previewPath.split(";");
                                                    if (spreadIndex < thumbs.length)
                                                        previewPath = thumbs[spreadIndex];
                                                }

                                                // PDF documents get B; others get V or H by layout
                                                // orientation, keeping B for any other orientation.
                                                String layoutCode = "B";
                                                if (document.getDocumentType() == Constants.AVEDocumentType.AVEDocumentTypePdf) {
                                                    layoutCode = "B";
                                                } else {
                                                    if (l.getLayoutDescription().getOrientation() == LayoutDescription.LAYOUT_ORIENTATION_VERTICAL) {
                                                        layoutCode = "V";
                                                    } else if (l.getLayoutDescription().getOrientation() == LayoutDescription.LAYOUT_ORIENTATION_HORIZONTAL) {
                                                        layoutCode = "H";
                                                    }
                                                }

                                                // The PDF and preview paths are stored relative to
                                                // the document folder because readResults adds it
                                                // back.
                                                insertPage(p.getArticleIndex(), layoutCode, p.getIndexInArticle(), spreadIndex, ((LEBackgroundPDFDescription) led).getFileSource().getRelativePath(), previewPath.replace(document.getDocumentPath(), ""), SpreadHelper.getPageCaptionForDisplay(p, spreadIndex), indexInPdf, text);
                                            }
                                        } //end pass
                                        // Checked after the insert step, so the element matching
                                        // the last stored row is itself skipped. With last row
                                        // article 2, spread 5, index 1, pass turns true on that
                                        // element and the next element is the first inserted.
                                        if(p.getArticleIndex() == articleIdToStart && p.getIndexInArticle() == spreadIdToStart && spreadIndex == spreadIndexToStart)
                                            pass = true;
                                        spreadIndex++;
                                    }
                                }
                            }
                        }
                    }
                }
                // Reached only when the whole walk finishes without an exception.
                markIndexed(true);
                // currentThreadTimeMillis counts only time spent running on this thread, so this
                // logs CPU time, not elapsed time.
                Log.e("Debug", ">>> Time to index Document "+ (SystemClock.currentThreadTimeMillis() - timeDebut));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
	
}
