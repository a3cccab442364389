/*
 * Holds what is read from a comic document: information by key, master pages by insertion index
 * and by id, and cinematics by orientation key. Pages come in through addPage and cinematics
 * through addCinematic. setDefaultCinematic then picks the cinematic for the current screen
 * orientation, so ComicConstants.setScreenSize must run first. getCinematic and getSceneList fall
 * back on that default.
 */
package com.ralvavan.cinematic.model;

import java.util.Dictionary;
import java.util.Hashtable;

/**
 * A comic read from comicInfo.xml: its information, its master pages and one cinematic per
 * orientation.
 */
public class Comic
{
	private String version;
	private String id;
	private String title;
	private Hashtable<String, String> infos = new Hashtable<String, String>();

	/** Master pages by their index in the document ("0", "1", ...). */
	public Dictionary<String, Page2> pageLayouts = new Hashtable<String, Page2>();
	/** The same pages, under the name the tiles use. */
	public Dictionary<String, Page2> sceneInfos = pageLayouts;
	/**
	 * A second index of the same pages, by id; a page without an id can only be reached through
	 * pageLayouts.
	 */
	private Hashtable<String, Page2> pagesById = new Hashtable<String, Page2>();

	/** Name given to the cinematics read from the document. */
	public String config = "";

	private Dictionary<String, Cinematic> cinematics = new Hashtable<String, Cinematic>();
	private Cinematic defaultCinematic = null;

	public Comic(String version)
	{
		this.version = version;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getId()
	{
		return id;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public String getTitle()
	{
		return title;
	}

	/**
	 * Stores one piece of information; a missing value is not kept.
	 */
	public void putInfo(String value, String key)
	{
		// Hashtable throws on a null key or value, so either null is dropped instead; note that
		// the value comes first in the argument order.
		if (value != null && key != null)
			infos.put(key, value);
	}

	public String getInfo(String key)
	{
		return infos.get(key);
	}

	public void addPage(Page2 page)
	{
		// The key is the count before insertion, so pages get "0", "1", "2" in the order they are
		// added; a duplicate id replaces the earlier page in pagesById, while that page keeps its
		// index.
		pageLayouts.put(String.valueOf(pageLayouts.size()), page);
		if (page.getId() != null)
			pagesById.put(page.getId(), page);
	}

	public Dictionary<String, Page2> getPages()
	{
		return pageLayouts;
	}

	public Page2 getPageById(String id)
	{
		return id == null ? null : pagesById.get(id);
	}

	/**
	 * The master page's format, whose scale gives scene fractions their size.
	 */
	public Page2 getPageFormat(String pageId)
	{
		return getPageById(pageId);
	}

	public void addCinematic(Cinematic cinematic, String key)
	{
		cinematics.put(key, cinematic);
	}

	public Dictionary<String, Cinematic> getCinematics()
	{
		return cinematics;
	}

	/**
	 * Chooses, among all the cinematics, the one for the orientation of the screen; any other one
	 * when the comic has none for it.
	 */
	public void setDefaultCinematic(Dictionary<String, Cinematic> all)
	{
		defaultCinematic = all.get(ComicConstants.current().getName());
		// The fallback is the first element of the enumeration, which for a Hashtable is not the
		// insertion order; an empty dictionary leaves the default null.
		if (defaultCinematic == null && !all.isEmpty())
			defaultCinematic = all.elements().nextElement();
	}

	/**
	 * @return the cinematic made for this key, else the default one
	 */
	public Cinematic getCinematic(String key)
	{
		// Hashtable.get throws on a null key, hence the guard.
		Cinematic c = key == null ? null : cinematics.get(key);
		return c != null ? c : defaultCinematic;
	}

	/**
	 * @param list {@link ComicConstants#SCENES}
	 * @return the default cinematic, whose scenes the tiles show
	 */
	public Cinematic getSceneList(int list)
	{
		// The list argument is not read; every value returns the default cinematic.
		return defaultCinematic;
	}

	public String toString()
	{
		return "Comic " + id + " " + title + " pages=" + pageLayouts.size() + " " + cinematics;
	}
}
