/*
 * Describes one master page by its id, image key, file name and size. An optional background
 * colour string is stored as written and turned into colour values by PageInfo.
 */
package com.ralvavan.cinematic.model;

import com.ralvavan.playeranime.Vec3;

/**
 * A master page of the comic: its image and size. The name is the key its image is loaded under.
 */
public class Page2
{
	private String id;
	private String name;
	private String fileName;
	private PageSize size;
	private String backgroundColor = null;

	public Page2(String id, String name, String fileName, PageSize size)
	{
		this.id = id;
		this.name = name;
		this.fileName = fileName;
		this.size = size;
	}

	public String getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	public String getFileName()
	{
		return fileName;
	}

	public PageSize getSize()
	{
		return size;
	}

	/**
	 * Scene bounds and shot regions are fractions; this scale turns them into the page's own units.
	 */
	public Vec3 getScale()
	{
		// Builds a new Vec3 on each call from the size at that moment; a page of 1000x1500 gives
		// (1000, 1500, 1).
		return new Vec3(size.width, size.height, 1f);
	}

	public void setBackgroundColor(String backgroundColor)
	{
		this.backgroundColor = backgroundColor;
	}

	/**
	 * @return the colour as written in the document, or null when none is given
	 */
	public String getBackgroundColor()
	{
		return backgroundColor;
	}

	public String toString()
	{
		return "Page2 " + id + " " + name + " " + size;
	}
}
