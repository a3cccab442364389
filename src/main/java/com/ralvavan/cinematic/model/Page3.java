/*
 * Holds one scene as setters fill it and the player reads it: its image key, pixel size,
 * fractional bounds, background colour and ordered shots. The shots list is public and PageInfo
 * reads it directly, turning each shot region into page pixels through the scene's bounds. The
 * colour is either parsed from the scene's own string or handed down from its page.
 */
package com.ralvavan.cinematic.model;

import android.graphics.RectF;

import com.ralvavan.playeranime.PageSceneRenderer;

import java.util.Vector;

/**
 * A scene (a panel) of a page: its own image, its bounds on the page as fractions of the page, and
 * the shots the camera steps through. Type 710 is a plain scene, 711 a scene shown as an article.
 */
public class Page3
{
	private String id;
	private String fileName = "";
	private String label = "";
	private float width, height;
	private int widthFile, heightFile;
	/**
	 * Empty until setBounds; a RectF with no area contains no point, so such a scene is never hit.
	 */
	private RectF bounds = new RectF();
	/**
	 * Black is used when neither the scene nor its page gives a colour.
	 */
	private float[] backgroundColor = new float[] {0f, 0f, 0f};
	private int type = 710;

	public Vector<Shot> shots = new Vector<Shot>();

	/** True once a text zone has been read into this scene. */
	public boolean zone = false;
	/** "continue", "continue_same_line" or "break", from the disappear transition. */
	public String continuation = "";
	/** The scene a break continues with. */
	public String continuationTarget = "";

	public Page3(String id)
	{
		this.id = id;
	}

	public String getId()
	{
		return id;
	}

	/**
	 * The key the scene's image is loaded under: its file name.
	 */
	public String getName()
	{
		// Returns "" until setFileName is called, since fileName starts as an empty string rather
		// than null.
		return fileName;
	}

	public String getImageId()
	{
		return fileName;
	}

	public void setFileName(String fileName)
	{
		this.fileName = fileName;
	}

	public void setWidth(float width)
	{
		this.width = width;
	}

	public void setHeight(float height)
	{
		this.height = height;
	}

	/** Pixel width of the scene's image file. */
	public void setWidthFile(int widthFile)
	{
		this.widthFile = widthFile;
	}

	public void setHeightFile(int heightFile)
	{
		this.heightFile = heightFile;
	}

	public int getPixelWidth()
	{
		return widthFile;
	}

	public int getPixelHeight()
	{
		return heightFile;
	}

	public void setBounds(RectF bounds)
	{
		// Keeps the RectF passed in, not a copy, so changing that rectangle later moves the scene.
		this.bounds = bounds;
	}

	public RectF getBounds()
	{
		return bounds;
	}

	/**
	 * The scene's place on its page, as fractions of the page.
	 */
	public RectF getFrame()
	{
		return bounds;
	}

	public float getPositionX()
	{
		return bounds.left;
	}

	public float getPositionY()
	{
		return bounds.top;
	}

	/**
	 * @param backgroundColor "#RRGGBB"
	 */
	public void setBackgroundColor(String backgroundColor)
	{
		this.backgroundColor = PageSceneRenderer.parseColor(backgroundColor);
	}

	/**
	 * The colour inherited from the page, as red, green and blue from 0 to 1.
	 */
	public void setDefaultBackgroundColor(float[] backgroundColor)
	{
		// Keeps the array itself, so the scene shares it with whoever passed it.
		this.backgroundColor = backgroundColor;
	}

	public float[] getBackgroundColor()
	{
		return backgroundColor;
	}

	public void addShot(Shot shot)
	{
		shots.add(shot);
	}

	/**
	 * Replaces the last shot added.
	 */
	public void setShot(Shot shot)
	{
		// Needs at least one shot: on an empty list the index is -1 and the call throws.
		shots.set(shots.size() - 1, shot);
	}

	public Vector<Shot> getShots()
	{
		return shots;
	}

	public int getShotCount()
	{
		return shots.size();
	}

	public Shot getFirstShot()
	{
		// firstElement and lastElement throw NoSuchElementException when the scene has no shot.
		return shots.firstElement();
	}

	public Shot getLastShot()
	{
		return shots.lastElement();
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	/**
	 * Starts with the number of the page group (chapter) holding this scene.
	 */
	public String getLabel()
	{
		return label;
	}

	public void setLabel(String label)
	{
		this.label = label;
	}

	/** An article scene is not drawn by the player; its text viewer shows it. */
	public boolean isHidden()
	{
		return type == 711;
	}

	/** A scene with a text zone opens the text viewer when it is reached. */
	public boolean hasArticle()
	{
		return zone;
	}

	public String toString()
	{
		return "Page3 " + id + " " + fileName + " " + bounds + " shots=" + shots;
	}
}
