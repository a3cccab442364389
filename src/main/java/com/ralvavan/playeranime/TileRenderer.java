package com.ralvavan.playeranime;

import android.graphics.RectF;
import android.util.Log;

import com.ralvavan.cinematic.model.Comic;
import com.ralvavan.cinematic.model.ComicConstants;
import com.ralvavan.cinematic.model.Page2;
import com.ralvavan.cinematic.model.Page3;
import com.ralvavan.playeranime.PageSceneRenderer.TextureLoader;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * Represents a full-screen scene, or a portion of a scene, drawn as a single
 * textured quad. The texture size is 512, 1024 or 2048 pixels, depending on
 * the dimensions of the scene.
 */

public class TileRenderer
{
	// The name of the scene
	public String name;

	private boolean visible;

	/** The requested texture with the name (id) of the frame. */
	private int textureId;

	private Page3 scene;

	private Page2 sceneInfo;

	private FloatBuffer vertexBuffer; // vertex buffer

	private FloatBuffer texCoordBuffer; // texture coordinate buffer

	private ShortBuffer indexBuffer; // index(order of the vertexes drawn)

	private float width, height;

	private float aspectRatio;

	private int textureSize;

	public boolean disabled;

	/**
	 * Builds a centred quad for the scene info stored under the key String.valueOf(idx). Sizes are
	 * scaled by 0.1, so a 4000 x 3000 scene gives a 400 x 300 quad.
	 */
	public TileRenderer(Comic comic, int idx)
	{
		textureId = -1;
		disabled = false;
		name = "";
		visible = true;
		textureSize = 512;
		scene = null;

		sceneInfo = comic.sceneInfos.get(String.valueOf(idx));
		name = sceneInfo.getName();
		height = sceneInfo.getSize().getHeight() * .1f;
		width = sceneInfo.getSize().getWidth() * .1f;
		// Height over width; getScale compares it with the screen ratio to choose which side fits.
		aspectRatio = height / width;

		float vertices[] = {
			-width / 2.0f, -height / 2.0f, 0.0f,
			width / 2.0f, -height / 2.0f, 0.0f,
			width / 2.0f, height / 2.0f, 0.0f,
			-width / 2.0f, height / 2.0f, 0.0f //
		};

		// Picks the smallest texture edge of 512, 1024 or 2048 that holds both sides of the image
		// in pixels; anything larger still gets 2048.
		if ((sceneInfo.getSize().height <= 512) && (sceneInfo.getSize().width <= 512))
		{
			textureSize = 512;
		}
		else if ((sceneInfo.getSize().height <= 1024) && (sceneInfo.getSize().width <= 1024))
		{
			textureSize = 1024;
		}
		else
		{
			textureSize = 2048;
		}

		// Fraction of the texture the image covers, measured to the last pixel. A width of 300 in
		// a 512 texture gives 299 / 512, about 0.584.
		float xRatio = (sceneInfo.getSize().width - 1.0f) / (1.0f * textureSize);
		float yRatio = (sceneInfo.getSize().height - 1.0f) / (1.0f * textureSize);

		float texture[] = {
			0.0f, yRatio,
			xRatio, yRatio, //
			xRatio, 0.0f,
			0.0f, 0.0f, //
			xRatio, yRatio,
			xRatio, 0.0f //
		};

		// The order in which the vertices are drawn: two triangles.
		Short indices[] = {3, 0, 1, 3, 2, 1};

		// Buffers to be passed to gl*Pointer() functions must be direct, i.e.,
		// they must be placed on the native heap where the garbage
		// collector cannot work on them.
		ByteBuffer byteBuf = ByteBuffer.allocateDirect(72);
		// Native byte order is required so GL reads the floats and shorts as written.
		byteBuf.order(ByteOrder.nativeOrder());
		vertexBuffer = byteBuf.asFloatBuffer();

		byteBuf = ByteBuffer.allocateDirect(texture.length * 4);
		byteBuf.order(ByteOrder.nativeOrder());
		texCoordBuffer = byteBuf.asFloatBuffer();

		// The capacity is larger than the six indices placed in it.
		byteBuf = ByteBuffer.allocateDirect(texture.length * 2 * 4);
		byteBuf.order(ByteOrder.nativeOrder());
		indexBuffer = byteBuf.asShortBuffer();

		// Put the vertex data and texture coordinates into the buffers.
		vertexBuffer.put(vertices);
		texCoordBuffer.put(texture);

		// Each boxed Short is put one at a time because ShortBuffer.put has no overload for
		// Short[].
		for (int i = 0; i < indices.length; i++)
		{
			indexBuffer.put(indices[i]);
		}

		// Finally, reset the buffers' positions to the beginning.
		vertexBuffer.position(0);
		texCoordBuffer.position(0);
		indexBuffer.position(0);
	}

	/**
	 * Creates a new TileRenderer which represents the requested scene of the
	 * given page of the specified comic. Hides itself if the scene is missing
	 * or cannot be shown.
	 * 
	 * @param comic
	 * @param _page
	 * @param sceneNumber
	 */
	public TileRenderer(Comic comic, int _page, int sceneNumber)
	{
		textureId = -1;
		disabled = false;
		name = "";
		visible = true;
		textureSize = 512;
		// The scene list is a Cinematic, which names these lookups getPageAt and getPageIndexAt.
		scene = comic.getSceneList(ComicConstants.SCENES).getPageAt(_page, sceneNumber);
		if ((scene == null) || scene.isHidden() || ((scene.getType() == 711)))
		{
			setVisible(false);
			return;
		}

		name = scene.getName();

		// The scene info is found through the index the scene list maps this page and scene to,
		// not through sceneNumber directly.
		sceneInfo = comic.sceneInfos.get(String.valueOf(comic.getSceneList(ComicConstants.SCENES).getPageIndexAt(_page, sceneNumber)));
		RectF frame;

		try
		{
			frame = scene.getFrame();
		}
		catch (NullPointerException npe)
		{
			Log.e("SceneRenderer", "currentScene = " + scene + ".  _page = " + _page + ", scene = " + sceneNumber);
			Log.e("SceneRenderer", npe.toString());
			npe.printStackTrace();
			// Without a frame there is no geometry, so the renderer hides itself.
			setVisible(false);
			return;
		}

		// Frame sizes are multiplied by the scene info size, which suggests the frame is given as
		// a fraction of the scene.
		height = frame.height() * sceneInfo.getSize().getHeight();
		width = frame.width() * sceneInfo.getSize().getWidth();
		aspectRatio = height / width;

		// This quad spans from (0,0) to (-width,-height) instead of being centred as in the other
		// constructor.
		float vertices[] = {
			0.0f, -frame.height() * sceneInfo.getSize().getHeight(), 0.0f,
			-frame.width() * sceneInfo.getSize().getWidth(), -frame.height() * sceneInfo.getSize().getHeight(), 0.0f,
			-frame.width() * sceneInfo.getSize().getWidth(), 0.0f, 0.0f,
			0.0f, 0.0f, 0.0f //
		};

		// The texture edge here follows the scene's pixel size, not the frame-based width and
		// height.
		if ((scene.getPixelWidth() <= 512) && (scene.getPixelHeight() <= 512))
		{
			textureSize = 512;
		}
		else if ((scene.getPixelWidth() <= 1024) && (scene.getPixelHeight() <= 1024))
		{
			textureSize = 1024;
		}
		else
		{
			textureSize = 2048;
		}

		float xRatio = (scene.getPixelWidth() - 1) / (1.0f * textureSize);
		float yRatio = (scene.getPixelHeight() - 1) / (1.0f * textureSize);

		float texture[] = {
			0.0f, yRatio,
			xRatio, yRatio, //
			xRatio, 0.0f,
			0.0f, 0.0f, //
			xRatio, yRatio,
			xRatio, 0.0f //
		};

		// The order in which the vertices are drawn: two triangles.
		Short indices[] = {3, 0, 1, 3, 2, 1};

		// Buffers to be passed to gl*Pointer() functions must be direct, i.e.,
		// they must be placed on the native heap where the garbage
		// collector cannot work on them.
		ByteBuffer byteBuf = ByteBuffer.allocateDirect(72);
		byteBuf.order(ByteOrder.nativeOrder());
		vertexBuffer = byteBuf.asFloatBuffer();

		byteBuf = ByteBuffer.allocateDirect(texture.length * 4);
		byteBuf.order(ByteOrder.nativeOrder());
		texCoordBuffer = byteBuf.asFloatBuffer();

		byteBuf = ByteBuffer.allocateDirect(texture.length * 2 * 4);
		byteBuf.order(ByteOrder.nativeOrder());
		indexBuffer = byteBuf.asShortBuffer();

		// Put the vertex data and texture coordinates into the buffers.
		vertexBuffer.put(vertices);
		texCoordBuffer.put(texture);

		for (int i = 0; i < indices.length; i++)
		{
			indexBuffer.put(indices[i]);
		}

		// Finally, reset the buffers' positions to the beginning.
		vertexBuffer.position(0);
		texCoordBuffer.position(0);
		indexBuffer.position(0);
	}

	public float getWidth()
	{
		return width;
	}

	public float getHeight()
	{
		return height;
	}

	public int getTextureId()
	{
		return textureId;
	}

	/**
	 * An id of -1 releases the current texture. Any other id is accepted only if it matches the id
	 * the loader has stored under this name, or if no id is stored. This drops ids that no longer
	 * match.
	 */
	public void bindTexture(TextureLoader theLoader, int _t)
	{
		if (_t == -1)
		{
			releaseTexture(theLoader);
			return;
		}

		try
		{

			if (theLoader.textureIds.get(name) != null)
			{
				if (_t != theLoader.textureIds.get(name).intValue())
				{
					return;
				}
			}
			// The previous texture is freed only when it is a real one, meaning not -1 and not 0,
			// and differs from the new id.
			if ((_t != textureId) && (textureId != -1) && (textureId != 0))
			{
				releaseTexture(theLoader);
			}

			textureId = _t;
		}
		catch (Exception e)
		{
			Log.w("setTextureID", e.toString());
		}

	}

	/**
	 * If the screen is proportionally wider than the scene, the scale follows the height;
	 * otherwise it follows the width.
	 */
	public float getScale()
	{
		if (ComicConstants.screenAspectRatio < aspectRatio)
		{
			return height * .5f;
		}
		else
		{
			return  width * 0.32f;
		}
	}

	/**
	 * This uses height for the width and width for the height. Both results grow in proportion to
	 * (scale + zoom) / scale.
	 */
	public float getScaledWidth(float zoom)
	{
		return (height / 2.0f) * Math.abs((getScale() + zoom)) / getScale();
	}

	public float getScaledHeight(float zoom)
	{
		return (width / 2.0f) * Math.abs((getScale() + zoom)) / getScale();
	}

	public boolean draw(GL11 gl, float alpha)
	{
		boolean toReturn = false;

		// -1 (no texture) is turned into 0, so the placeholder branch below is taken.
		if (textureId == -1)
		{
			textureId = 0;
		}
		if (textureId != 0)
		{
			gl.glColor4f(1f, 1f, 1f, alpha);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
		}
		else
		{
			// With no texture, the quad is drawn grey using the fixed id 7777.
			gl.glColor4f(0.5f, 0.5f, 0.5f, alpha);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, 7777);
		}

		gl.glFrontFace(GL11.GL_CCW);
		gl.glVertexPointer(3, GL11.GL_FLOAT, 0, vertexBuffer);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glTexCoordPointer(2, GL11.GL_FLOAT, 0, texCoordBuffer);

		gl.glDrawElements(GL10.GL_TRIANGLES, 6, GL11.GL_UNSIGNED_SHORT, indexBuffer);
		// Rebinding 7777 and resetting the colour keeps this tile's state from carrying into the
		// next draw.
		gl.glBindTexture(GL10.GL_TEXTURE_2D, 7777);

		gl.glColor4f(0.5f, 0.5f, 0.5f, 1f);

		// Returns true only when a real texture was drawn and the tile is not disabled.
		if (textureId != 0 && !disabled)
		{
			toReturn = true;
		}

		return toReturn;
	}

	/**
	 * Does nothing when no texture is held. textureId is reset to -1 even if the loader throws.
	 */
	public void releaseTexture(TextureLoader theLoader)
	{
		if (textureId == -1)
		{
			return;
		}
		try
		{
			if (theLoader != null)
			{
				theLoader.deleteTexture(this);
			}
		}
		catch (Exception e)
		{
		}
		textureId = -1;
	}

	public void setVisible(boolean _v)
	{
		visible = _v;
	}

	public boolean isVisible()
	{
		return visible;
	}
}
