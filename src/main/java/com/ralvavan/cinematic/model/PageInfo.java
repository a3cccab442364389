/*
 * Models a page as a device plays it: an ordered list of scenes plus the master page that gives
 * fractional coordinates a size. setFormat must run before getShotPosition or findShotAt, because
 * both read the format's size through shotRect. A shot region is a fraction of its scene and the
 * scene's bounds are a fraction of the page, so shotRect combines the two and scales the result by
 * the page size.
 */
package com.ralvavan.cinematic.model;

import android.graphics.RectF;

import com.ralvavan.playeranime.PageSceneRenderer;

import java.util.Vector;

/**
 * A page as a device plays it (the renderer calls it a chapter): the scenes of the page in
 * playing order. Scene bounds and shot regions are fractions; the page's format gives them a size.
 */
public class PageInfo
{
	public String id;
	private String name;
	private String fileName;
	private Page2 format = null;

	/** Page width over page height. */
	public float widthRatio = 1f;
	public float heightRatio = 1f;
	/** Page width, in the document's pixels. */
	public float width = 0f;

	public Vector<Page3> pages = new Vector<Page3>();

	public PageInfo(String id)
	{
		this.id = id;
	}

	public String getId()
	{
		return id;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setFileName(String fileName)
	{
		this.fileName = fileName;
	}

	/**
	 * The master page this page plays; gives it its width, its ratio and its background colour.
	 */
	public void setFormat(Page2 format)
	{
		this.format = format;
		width = format.getSize().getWidth();
		// A 1200x1600 page gives width 1200 and widthRatio 0.75; a zero height gives infinity.
		widthRatio = format.getSize().getWidth() / format.getSize().getHeight();
	}

	public float getWidthRatio()
	{
		return widthRatio;
	}

	/**
	 * The page's colour as red, green and blue from 0 to 1; black when the page gives none.
	 */
	public float[] getBackgroundColor()
	{
		if (format == null || format.getBackgroundColor() == null)
			return new float[] {0f, 0f, 0f};
		return PageSceneRenderer.parseColor(format.getBackgroundColor());
	}

	public void addPage(Page3 page)
	{
		pages.add(page);
	}

	public Vector<Page3> getPages()
	{
		return pages;
	}

	public int getPageCount()
	{
		return pages.size();
	}

	public int getSceneCount()
	{
		return getPageCount();
	}

	/**
	 * @return the scene at index i, or null when there is none
	 */
	public Page3 getPage(int i)
	{
		return (i < 0 || i >= pages.size()) ? null : pages.get(i);
	}

	public Page3 getScene(int i)
	{
		return getPage(i);
	}

	public Page3 getLastPage()
	{
		return pages.isEmpty() ? null : pages.lastElement();
	}

	public Page3 getLastScene()
	{
		return getLastPage();
	}

	/**
	 * Where to look at a shot from, in page pixels: x and y from the page's centre (y downwards)
	 * and the distance that frames the shot.
	 */
	public float[] getShotPosition(int page, int shot)
	{
		Page3 scene = getPage(page);
		if (scene == null || shot < 0 || shot >= scene.getShotCount())
			return new float[] {0f, 0f, 0f};
		RectF r = shotRect(scene, scene.shots.get(shot));
		float pw = format.getSize().getWidth();
		float ph = format.getSize().getHeight();
		// Compares the screen's height-to-width ratio with the shot's: a shot taller than the
		// screen is framed by half its height, otherwise by a third of its width. Example: page
		// 1000x1500, scene bounds (0.1, 0.2, 0.6, 0.5) and a whole-scene shot give r = (100, 300,
		// 600, 750); 450/500 = 0.9 is above 0.6, so z = 225 and the result is {-150, -225, 225}.
		float z = (ComicConstants.deviceRatio < r.height() / r.width()) ? r.height() * 0.5f : r.width() * 0.33f;
		return new float[] {r.centerX() - pw / 2f, r.centerY() - ph / 2f, z};
	}

	/**
	 * Finds the scene and shot under a point given as fractions of the page.
	 *
	 * @return {scene, shot}; -1 where nothing is hit
	 */
	public int[] findShotAt(float nx, float ny)
	{
		int[] ret = new int[] {-1, -1};
		// The loop stops at the first scene whose frame holds the point, so with overlapping
		// scenes the earlier one wins. The result is {i, -1} when that scene is hit but none of
		// its shots is.
		for (int i = 0; i < pages.size() && ret[0] == -1; i++)
		{
			if (pages.get(i).getFrame().contains(nx, ny))
			{
				ret[0] = i;
				Page3 scene = pages.get(i);
				for (int j = 0; j < scene.getShotCount() && ret[1] == -1; j++)
				{
					RectF r = shotRect(scene, scene.shots.get(j));
					// Shot rectangles are in page pixels, so the fractional point is scaled to
					// pixels before the test.
					if (r.contains(nx * format.getSize().getWidth(), ny * format.getSize().getHeight()))
						ret[1] = j;
				}
			}
		}
		return ret;
	}

	/** A shot's rectangle in page pixels. */
	private RectF shotRect(Page3 scene, Shot shot)
	{
		RectF b = scene.getBounds();
		RectF s = shot.getRegion();
		float pw = format.getSize().getWidth();
		float ph = format.getSize().getHeight();
		return new RectF((b.left + s.left * b.width()) * pw, (b.top + s.top * b.height()) * ph,
				(b.left + s.right * b.width()) * pw, (b.top + s.bottom * b.height()) * ph);
	}

	public String toString()
	{
		return "PageInfo " + id + " " + pages;
	}
}
