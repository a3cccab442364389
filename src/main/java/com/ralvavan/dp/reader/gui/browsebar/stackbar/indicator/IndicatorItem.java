/*
 * Holds one indicator label's title, its horizontal start and width in pixels, and the article
 * model it points to; StackBar fills one per paged child and PagedArticleIndicator turns each into
 * a clickable label.
 */
package com.ralvavan.dp.reader.gui.browsebar.stackbar.indicator;

import com.ralvavan.dp.reader.gui.browsebar.stackbar.PagedArticleModel;

public class IndicatorItem
{
	private String				title			= "";
	private int					left			= 0;
	private int					width			= 0;
	private PagedArticleModel	model			= null;

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public int getLeft()
	{
		return left;
	}

	public void setLeft(int left)
	{
		this.left = left;
	}

	public PagedArticleModel getModel()
	{
		return model;
	}

	public void setModel(PagedArticleModel model)
	{
		this.model = model;
	}

	public int getWidth()
	{
		return width;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

}
