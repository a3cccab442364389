/*
 * Holds one article's data for the stack bar, with no logic beyond getters and setters; the
 * article gap is stored in the field spacing and read back through getSpacing.
 */
package com.ralvavan.dp.reader.gui.browsebar.stackbar;

import java.util.ArrayList;
import java.util.List;

/**
 * An article of the stack bar: its title, its pages, the page it shows, and the space kept between
 * it and its neighbours (the bar's article gap).
 */
public class PagedArticleModel
{
	private String title;
	/**
	 * Starts as an empty list, so getPages gives null only after setPages(null). setPages stores
	 * the list it is given, not a copy.
	 */
	private List<PagedPageModel> pages = new ArrayList<PagedPageModel>();
	/**
	 * An index into pages, 0 by default, stored as given without a range check against the list.
	 */
	private int currentPage;
	private int spacing;

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public List<PagedPageModel> getPages()
	{
		return pages;
	}

	public void setPages(List<PagedPageModel> pages)
	{
		this.pages = pages;
	}

	public int getCurrentPage()
	{
		return currentPage;
	}

	public void setCurrentPage(int currentPage)
	{
		this.currentPage = currentPage;
	}

	public void setArticleGap(int articleGap)
	{
		this.spacing = articleGap;
	}

	/**
	 * The article gap, shared half on each side of the article.
	 */
	public int getSpacing()
	{
		return spacing;
	}
}
