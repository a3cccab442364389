/*
 * Shows one stripe of a slice game by drawing a whole image, scaled to the parent rect, through a
 * translated matrix so that only the stripe's part is visible. The geometry setters store their
 * value and re-run updateMatrix. updateMatrix does nothing until a bitmap is loaded and the parent
 * rect is non-empty. The BitmapWrapper loads the image and calls back onValidBitmap, which applies
 * the matrix and runs the pending onShown callback once. nextState is only stored here, for the
 * game view to read.
 */
package com.ralvavan.dp.reader.layoutelements.slice;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.widget.ImageView;

import com.ralvavan.dp.reader.model.layoutelements.LESliceDescription;
import com.ralvavan.utils.media.BitmapWrapper;

/**
 * One stripe of a slice game: the part of one of the description's images that lies between
 * offset and offset + final size (fractions of the image across the stripes), drawn as it would
 * be if the whole image filled the parent container. With offset 0 and final size 1 it shows the
 * whole image.
 */
public class PartialImageView extends ImageView implements BitmapWrapper.BitmapWrapperListener {

	private LESliceDescription description;
	private LESliceDescription.Orientation orientation = LESliceDescription.Orientation.HORIZONTAL;
	private Rect parentContainer = new Rect();
	/**
	 * Start of the stripe across the stripes, as a fraction of the parent: 0.25 in a 400 px wide
	 * vertical game moves the image 100 px left.
	 */
	private float offset;
	private float finalSize = 1;
	/**
	 * Starts at -1, so the first setImageIndex never matches it and always loads.
	 */
	private int imageIndex = -1;
	private Number nextState;
	private BitmapWrapper wrapper;
	private Runnable onShown;
	private Matrix matrix = new Matrix();

	public PartialImageView(Context context, LESliceDescription description, LESliceDescription.SliceGameSettings settings) {
		super(context);
		this.description = description;
		wrapper = new BitmapWrapper(context, this);
		setScaleType(ScaleType.MATRIX);
	}

	public void setOffset(float offset) {
		this.offset = offset;
		updateMatrix();
	}

	public void setFinalSize(float finalSize) {
		this.finalSize = finalSize;
	}

	/**
	 * Vertical stripes sit side by side along x; horizontal ones are stacked along y.
	 */
	public void setOrientation(LESliceDescription.Orientation orientation) {
		this.orientation = orientation;
		updateMatrix();
	}

	/**
	 * The rect the whole game (or image) fills.
	 */
	public void setParentContainer(Rect parentContainer) {
		this.parentContainer = parentContainer;
		updateMatrix();
	}

	public void setImageIndex(int index) {
		setImageIndex(index, null);
	}

	/**
	 * Shows the description's image at index; onShown runs once it is on screen.
	 */
	public void setImageIndex(int index, Runnable onShown) {
		this.onShown = onShown;
		// When the same image is already loaded, it is not reloaded; the call goes straight to the
		// shown path, so onShown still runs.
		if (index == imageIndex && wrapper.loaded()) {
			onValidBitmap(wrapper, wrapper.get());
			return;
		}
		imageIndex = index;
		wrapper.reuse(description.getImages().get(index).getAbsoluteFilePath());
		// The parent's longer side is passed as the maximum size, for example 1024 for a 1024x768
		// container.
		wrapper.setMaxSize(Math.max(parentContainer.width(), parentContainer.height()));
		wrapper.load();
	}

	public Bitmap getBitmap() {
		return wrapper.get();
	}

	/**
	 * The stripe's size across the stripes, in pixels.
	 */
	public int getActualSize() {
		// Vertical stripes are measured along x: finalSize 0.25 in a 400 px wide parent gives 100.
		return Math.round(finalSize * (orientation.isVertical() ? parentContainer.width() : parentContainer.height()));
	}

	/**
	 * The middle of the stripe along its length, in pixels.
	 */
	public int getMiddlePoint() {
		return (orientation.isVertical() ? parentContainer.height() : parentContainer.width()) / 2;
	}

	public Number getNextState() {
		return nextState;
	}

	public void setNextState(Number nextState) {
		this.nextState = nextState;
	}

	private void updateMatrix() {
		Bitmap bitmap = wrapper.get();
		if (bitmap == null || bitmap.isRecycled() || parentContainer.isEmpty()) {
			return;
		}
		// Each axis is scaled on its own so the bitmap fills the parent exactly, without keeping
		// its aspect ratio; the translation that follows is in parent pixels.
		matrix.setScale((float) parentContainer.width() / bitmap.getWidth(), (float) parentContainer.height() / bitmap.getHeight());
		if (orientation.isVertical()) {
			matrix.postTranslate(-offset * parentContainer.width(), 0);
		} else {
			matrix.postTranslate(0, -offset * parentContainer.height());
		}
		setImageMatrix(matrix);
	}

	@Override
	public void onValidBitmap(BitmapWrapper wrapper, Bitmap bitmap) {
		setImageBitmap(bitmap);
		updateMatrix();
		if (onShown != null) {
			// The callback is cleared before it runs, so a callback that sets a new image with its
			// own onShown does not have that new callback wiped out.
			Runnable shown = onShown;
			onShown = null;
			shown.run();
		}
	}

	@Override
	public void onInvalidBitmap(BitmapWrapper wrapper, Throwable exception) {
		setImageDrawable(null);
	}
}
