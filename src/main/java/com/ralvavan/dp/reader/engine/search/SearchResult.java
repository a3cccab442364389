/*
 * Holds one search hit as read from the search database. SearchIndexer fills the package-private
 * fields, SearchItemView displays them, and getLocation builds a reader location from the article,
 * spread and page indices.
 */
package com.ralvavan.dp.reader.engine.search;

import com.ralvavan.dp.reader.model.locations.PagePositionLocation;
import com.ralvavan.dp.reader.model.locations.ReaderLocation;

import java.util.ArrayList;
import java.util.List;

public class SearchResult {

	/** Database content */
	String query;
    String pageCaption; //will be displayed in UI
	int articleId;
	String layoutCode;
	/**
	 * Holds the page's index inside its spread, as stored by the indexer, not a page number across
	 * the document.
	 */
	int pageId;
    int spreadId;
    String pdfPath;
    int indexInPdf;
    String previewPath;
    String snippet;
    
    List<Object> items = new ArrayList<Object>();

    /** A PagePositionLocation that corresponds to this result. */
    private ReaderLocation location;

	public String getQuery() {
		return query;
	}

	public int getArticleId() {
		return articleId;
	}

	public int getPageId() {
		return pageId;
	}

    public int getSpreadId() {
        return spreadId;
    }

    public String getPdfPath() {
		return pdfPath;
	}

	public int getIndexInPdf() {
		return indexInPdf;
	}
    
	/**
	 * Builds the location once; later calls update that same object from the current fields as
	 * article/spread/page, e.g. 3/7/1, so earlier callers see the change. Sections are disabled in
	 * both branches.
	 */
	public ReaderLocation getLocation() {
		if(location == null)
		{
			location = new PagePositionLocation(articleId, spreadId, pageId);
			((PagePositionLocation) location).isSectionEnabled(false);
		}
		else
		{
			location.setLocation(String.format("%d/%d/%d", articleId, spreadId, pageId));
			((PagePositionLocation) location).isSectionEnabled(false);
		}
		return location;
	}
	
}
