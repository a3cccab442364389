package com.ralvavan.dp.reader.layoutelements.image.tile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.view.ScaleGestureDetector;

import com.ralvavan.utils.SafeHandler;
import com.ralvavan.utils.crypto.InputStreamFactory;
import com.ralvavan.utils.widgets.PanZoomImageView;

import java.io.File;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.commons.io.IOUtils;

/**
 * Pan/zoom image view that draws a preview bitmap and overlays tiles of the
 * image at a level of detail chosen from the current scale.
 * 
 * Tiles are files stored next to the source image and named
 * [base name]_[level]_[column]_[row].[format]. Each level doubles the side of
 * the tiles of the previous one. Tiles are loaded asynchronously by
 * {@link TileLoader} and those not in use are recycled.
 */
public class TiledImageView extends PanZoomImageView {
	/**
	 * Side, in image pixels, of a level 0 tile. The side doubles at each level.
	 */
	private int tileSize = 512;
	private int currentLevel = 0; // default level
	private int previousLevel = 0;
	private int maxLevel = -1;
	private String imageFormat = "jpg";
	private Paint paint;
	private RectF pageRect;
	private Rect visibleRect;
	private Bitmap previewBitmap;
	private Rect previewSrcRect;
	private Handler handler;

	private Hashtable<String, ImageTile> tileCache;

	String sourcePath;
	String directory;
	String baseName;
	Rect tileBounds;
	int cacheSize;
	float baseScale;

	public TiledImageView(Context context, String sourcePath) {
		super(context);

		this.sourcePath = sourcePath;

		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		initPaint();

		visibleRect = new Rect(0, 0, 0, 0);
		tileCache = new Hashtable<String, ImageTile>();
		tileBounds = new Rect();
		previewSrcRect = new Rect();

		cacheSize = 4;
		baseScale = 1f;

		handler = SafeHandler.getInstance().createHandler();
	}

    @Override
    public void reset() {
        release();
        super.reset();
    }

	@Override
	public void setImageBitmap(Bitmap bitmap) {
		super.setImageBitmap(bitmap);
	}

	public void setTileSize(int tileSize) {
		this.tileSize = tileSize;
	}

	public void setImgFormat(String format) {
		this.imageFormat = format;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// maxLevel is found from the tile files on the first draw, then kept for the life of the
		// view.
		if (maxLevel == -1) {
			maxLevel = getMaxScaleFactor();
		}

		if (this.pageRect == null)
			pageRect = new RectF(0, 0, _imgWidth, _imgHeight);

		canvas.setMatrix(_finalMatrix);

		// rendering preview
		if (Build.VERSION.SDK_INT >= 11 && Build.VERSION.SDK_INT < 14
				&& previewBitmap != null && !previewBitmap.isRecycled()) {
	      previewSrcRect.set(0,0,previewBitmap.getWidth(),previewBitmap.getHeight());
			canvas.drawBitmap(previewBitmap, previewSrcRect, pageRect, paint);
		} else if (previewBitmap != null && !previewBitmap.isRecycled()) {
			canvas.drawBitmap(previewBitmap, null, pageRect, paint);
		}

		// Ratio of displayed width to real width. For example, an image 4000 wide fitted to 1000
		// at scale 1 gives 0.25.
		float displayRatio = (1f * _fitImgWidth * _scale) * (1f / _imgWidth);

		// determine the appropriate level of detail
		int oldLevel = currentLevel;
		// The level is log2 of the inverse ratio, truncated: 1/0.25 gives level 2, so tiles with
		// side 512*4=2048 are used.
		currentLevel = (int) log2(1.0 / displayRatio);

		if (currentLevel != oldLevel) {
			// The level that was just left is kept so its tiles are not released while the new
			// ones load.
			previousLevel = oldLevel;
		}

		// determine the number of tile sized squares
		// to populate the current level of detail
		int side = (int) (tileSize * Math.pow(2, currentLevel));
		// Number of tiles, rounded up: a width of 4000 with side 2048 gives 2 columns. The last
		// column is clipped to the image edge.
		int xTiles = (int) Math.ceil((1f * _imgWidth) / side);
		int yTiles = (int) Math.ceil((1f * _imgHeight) / side);

		// render the visible tiles
		int top, left, right, bottom;

		RectF visible = getVisibleRect();
		visibleRect.set((int) visible.left, (int) visible.top,
				(int) visible.right, (int) visible.bottom);

		for (int yy = 0; yy < yTiles; yy++) {
			for (int xx = 0; xx < xTiles; xx++) {

				top = (int) (yy * side + 0.5f);
				left = (int) (xx * side + 0.5f);
				right = Math.min(left + side, _imgWidth);
				bottom = Math.min(top + side, _imgHeight);

				tileBounds.set(left, top, right, bottom);
				ImageTile tile = getTile(displayRatio, yy, xx);

				// Only tiles that overlap the visible area are marked visible and drawn, which
				// triggers their load. The rest are hidden, which also marks them cancelled.
				if (Rect.intersects(visibleRect, tileBounds) && tile != null) {
					tile.setBounds(tileBounds);
					tile.setVisible(true);

					if (tile.draw(canvas, tileBounds, true, paint)) {
						invalidate();
					}
				} else if (tile != null) {
					tile.setVisible(false);
				}
			}
		}

		// restore the default matrix
		canvas.setMatrix(new Matrix());

		// draw scroll bars
		drawScrollBars(canvas);
	}

	/**
	 * Counts levels upward while tile 0_0 of that level exists on disk. The result is the highest
	 * existing level, or -1 if there are no tiles.
	 */
	private int getMaxScaleFactor() {
		String tile;
		int scaleFactor = 0;
		tile = tilePath(scaleFactor, 0, 0);
		while (new File(tile).exists()) {
			scaleFactor++;
			tile = tilePath(scaleFactor, 0, 0);
		}
		scaleFactor--;
		return scaleFactor;
	}

	private String tilePath(int scale, int row, int col) {
		
		String name = null;
		String absPath = null;

		if (baseName != null) {
			// File names put the column before the row.
			name = baseName + "_" + scale + "_" + col + "_"	+ row;
			absPath = this.directory + "/" + name + "." + imageFormat;
		} else if (sourcePath != null) {
			
			// On first use, directory and baseName are taken from sourcePath and then reused. The
			// name must contain a "." or substring throws.
			if(!new File(sourcePath).isDirectory()){
			  directory = sourcePath.substring(0, sourcePath.lastIndexOf("/"));
			} else {
				directory = sourcePath;
			}
			baseName = sourcePath.substring(sourcePath.lastIndexOf("/") + 1);
			baseName = baseName.substring(0, baseName.lastIndexOf("."));
			name = baseName + "_" + scale + "_" + col + "_" + row;
			absPath = this.directory + "/" + name + "." + imageFormat;
		}

		return absPath;
	}

	private ImageTile getTile(float scale, int row, int col) {
		// gets an existing tile or creates a new one

		if (this.currentLevel > maxLevel) {
			return null;
		}

		// No tiles are needed while the preview is already at least as wide as the scaled view.
		if (previewBitmap != null
				&& previewBitmap.getWidth() >= getWidth() * _scale) {
			return null;
		}

		String path = tilePath(currentLevel, row, col);

		ImageTile tile = null;
		if (path != null) {
			tile = tileCache.get(path);
			if (tile == null) {
				tile = new ImageTile(this, path, this.currentLevel);
				tileCache.put(path, tile);
			}
		}

		return tile;
	}

	private static double log2(double n) {
		return Math.log(n) / Math.log(2);
	}

	/**
	 * Called from ImageTile when a tile has been loaded.
	 */
	public void onTileReady(ImageTile tile) {
	}

	public void setImageRealSize(int width, int height) {
		applySize(width, height);
	}

	@Override
	public float getMaxScale() {
		// -2 marks a maximum scale not yet computed. It is at least 1, and otherwise equals real
		// width divided by fitted width.
		if (maxScale != -2)
			return maxScale;

		maxScale = 1f * _imgWidth / _fitImgWidth;
		maxScale = maxScale > 1.0f ? maxScale : 1.0f;

		return maxScale;
	}

	public void setPreviewPath(String previewPath) {
	  InputStream stream = null;
	  try {
      stream = InputStreamFactory.getInstance().createInputStream(previewPath);
      previewBitmap = BitmapFactory.decodeStream(stream);
    } finally {
      IOUtils.closeQuietly(stream);
    }
	}

	public void initPaint() {

		paint.setFilterBitmap(true);
		paint.setDither(true);

	}

	// **CACHE MANAGER**//

	@Override
	public boolean onScaleBegin(final ScaleGestureDetector detector) {
		if (super.onScaleBegin(detector)) {
			// While a pinch is in progress, the delayed cleanup is dropped and queued loads are
			// cancelled, so loads do not pile up at passing levels.
			handler.removeCallbacks(redrawTask);
			cancelPendingTiles();
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
		super.onScaleEnd(detector);
		// Unused tiles are released 500 ms after the pinch ends.
		handler.postDelayed(redrawTask, 500);
	}

	Runnable redrawTask = new Runnable() {

		@Override
		public void run() {
			releaseUnusedTiles();
		}

	};

	@Override
	protected boolean onUp() {
		releaseUnusedTiles();
		return false;
	}

	/**
	 * Remove all tiles not currently in view.
	 */
	private void releaseUnusedTiles() {
		Enumeration<String> keys = tileCache.keys();
		while (keys.hasMoreElements()) {
			String key = keys.nextElement();
			ImageTile tile = tileCache.get(key);
			// hide tiles that are neither in the current nor in the previous level
			if (tile.getScale() != currentLevel
					&& tile.getScale() != previousLevel) {
				tile.setVisible(false);
			}
			if (!tile.isVisible()) {
				tile.recycle();
			}
		}
	}

	/**
	 * Remove all tiles.
	 */
	private void clearTiles() {
		Enumeration<String> keys = tileCache.keys();
		while (keys.hasMoreElements()) {
			String key = keys.nextElement();
			ImageTile tile = tileCache.get(key);
			tile.setVisible(false);
			tile.recycle();
		}
		tileCache.clear();
	}

	/**
	 * Cancel all pending tiles. (Leaves tiles which are already loading)
	 */
	private void cancelPendingTiles() {
		Enumeration<String> keys = tileCache.keys();
		while (keys.hasMoreElements()) {
			String key = keys.nextElement();
			ImageTile tile = tileCache.get(key);
			// Ready tiles keep their bitmap. The rest are flagged cancelled and removed from the
			// queue if possible.
			if (!tile.isReady()) {
				tile.cancel();
			}
		}
	}

	/**
	 * Removes all references to tiles, so that the GC can recover all bitmap
	 * memory used by this viewer.
	 */
	public void release() {

		cancelPendingTiles();
		clearTiles();

		if (previewBitmap != null)
			previewBitmap.recycle();
	}

	@Override
	protected void finalize() throws Throwable {
		release();
		super.finalize();
	}

}
