/*
 * Holds a master page's width and height, readable both as public fields and through getters;
 * toString gives forms such as "1000.0x1500.0".
 */
package com.ralvavan.cinematic.model;

/**
 * Size of a master page, in the document's pixels.
 */
public class PageSize
{
	public float width;
	public float height;

	public PageSize(float width, float height)
	{
		this.width = width;
		this.height = height;
	}

	public float getWidth()
	{
		return width;
	}

	public float getHeight()
	{
		return height;
	}

	public String toString()
	{
		return width + "x" + height;
	}
}
