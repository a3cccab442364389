/*
 * Holds where one page sits in the stack bar, meaning its article's index and its index within
 * that article, along with its preview path and page gap. The page comes from the constructor;
 * every other value is set afterwards and is null or 0 until then. getArticle and getPage read the
 * same fields as getArticleIndex and the index in article.
 */
package com.ralvavan.dp.reader.gui.browsebar.stackbar;

import com.ralvavan.dp.reader.model.Page;

/**
 * A page of an article of the stack bar: where it is in the document (its article's index and its
 * index in the article), its preview, and the space kept under it (the bar's page gap).
 */
public class PagedPageModel
{
	private Page page;
	private String previewFilePath;
	private int articleIndex;
	private int indexInArticle;
	/**
	 * Read by PagedPageItem as the row's bottom padding.
	 */
	private int pageGap;

	public PagedPageModel(Page page)
	{
		this.page = page;
	}

	public String getPreviewFilePath()
	{
		return previewFilePath;
	}

	public void setPreviewFilePath(String previewFilePath)
	{
		this.previewFilePath = previewFilePath;
	}

	public void setArticleIndex(int articleIndex)
	{
		this.articleIndex = articleIndex;
	}

	public int getArticleIndex()
	{
		return articleIndex;
	}

	/**
	 * Same as getArticleIndex.
	 */
	public int getArticle()
	{
		return articleIndex;
	}

	public void setIndexInArticle(int indexInArticle)
	{
		this.indexInArticle = indexInArticle;
	}

	/**
	 * The page's index in its article.
	 */
	public int getPage()
	{
		return indexInArticle;
	}

	public int getPageGap()
	{
		return pageGap;
	}

	public void setPageGap(int pageGap)
	{
		this.pageGap = pageGap;
	}
}
