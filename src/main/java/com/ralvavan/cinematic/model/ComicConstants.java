/*
 * Holds the player's screen size and ratios as mutable statics, which setScreenSize keeps
 * consistent, plus two shared orientation objects. current() picks one of them from the screen
 * size, and its name is the key under which a comic stores its cinematic for that orientation.
 */
package com.ralvavan.cinematic.model;

/**
 * The orientation a device's cinematic is made for, and the screen the player runs on (set by
 * the player when it starts).
 */
public class ComicConstants
{
	/** The only scene list a comic has: its default cinematic. */
	public static final int SCENES = 0;

	/** Screen height over width. */
	public static float deviceRatio = 480f / 800f;
	public static float screenAspectRatio = 480f / 800f;
	/** Screen width over height. */
	public static float screenRatio = 800f / 480f;

	public static int screenWidth = 800;
	public static int screenHeight = 480;
	public static int SCREEN_WIDTH = 800;
	public static int SCREEN_HEIGHT = 480;

	private static final ComicConstants PORTRAIT = new ComicConstants("portrait");
	private static final ComicConstants LANDSCAPE = new ComicConstants("landscape");

	private String name;

	private ComicConstants(String name)
	{
		this.name = name;
	}

	public static ComicConstants portrait()
	{
		return PORTRAIT;
	}

	public static ComicConstants landscape()
	{
		return LANDSCAPE;
	}

	/**
	 * The orientation of the screen the player runs on.
	 */
	public static ComicConstants current()
	{
		// A square screen counts as landscape.
		return screenWidth >= screenHeight ? LANDSCAPE : PORTRAIT;
	}

	/**
	 * Sets every screen size and ratio from the player's screen.
	 */
	public static void setScreenSize(int width, int height)
	{
		screenWidth = SCREEN_WIDTH = width;
		screenHeight = SCREEN_HEIGHT = height;
		// The 1f makes the division use floats: 1080x1920 gives deviceRatio about 1.78 and
		// screenRatio 0.5625. A zero side gives infinity, not an exception.
		deviceRatio = screenAspectRatio = height * 1f / width;
		screenRatio = width * 1f / height;
	}

	/** The key of the cinematic made for this orientation. */
	public String getName()
	{
		return name;
	}
}
