/*
 * Loads one image file's bytes into the shared byte cache of WorkQueue, keyed by the image name,
 * and then tells the GL player's texture loader that the image is ready. The folder in avePath is
 * not a constructor argument, so the caller must set it before run(). When the bytes are already
 * cached the file is not read again, but the loader is still asked for the page.
 */
package com.ralvavan.playeranime;

import android.content.Context;
import android.util.Log;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * Reads one image of the comic into {@link WorkQueue}'s byte cache, under its name. Run on the
 * work queue for the renderer's textures, or directly by the image viewer.
 */
public class Task2 implements Runnable
{
	/** The image's name, also its file name in the comic's folder and its key in the cache. */
	public String key;
	/** The comic's folder. */
	public String avePath;
	private Context context;
	private boolean quality;
	private String subPath;

	public Task2(Context context, String key, boolean quality, String subPath)
	{
		this.context = context;
		this.key = key;
		this.quality = quality;
		this.subPath = subPath;
	}

	/**
	 * Caches the file's bytes, then asks the renderer's loader to take the tile waiting for them.
	 */
	@Override
	public void run()
	{
		// A cache hit skips the disk read entirely, so running the same key twice reads the file
		// only once, unless the entry has left the cache in between.
		if (WorkQueue.getInstance().byteCache.get(key) == null)
		{
			try
			{
				byte[] bytes = FileUtils.readFileToByteArray(new File(avePath, key));
				WorkQueue.getInstance().byteCache.put(key, bytes);
			}
			catch (IOException e)
			{
				Log.e("Task2", "can't read image \"" + key + "\" of " + subPath + " in " + avePath + ": " + e);
				// Returning here means the loader is not asked for the page, so nothing tries to
				// build a texture from missing bytes.
				return;
			}
		}
		// Only a MainPlayerGL context that already has a renderer is told; when the image viewer
		// runs the task with any other context, the bytes are simply left in the cache.
		if (context instanceof MainPlayerGL && ((MainPlayerGL) context).renderer != null)
		{
			((MainPlayerGL) context).renderer.textureLoader.requestPageByName(key);
		}
	}
}
