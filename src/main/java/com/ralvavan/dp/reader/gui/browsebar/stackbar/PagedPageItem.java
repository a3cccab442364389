/*
 * Shows one page preview as an image filling its frame. Binding a PagedPageModel through
 * updateModel pads the frame's bottom by the page gap and clears the image. When the model has a
 * preview file path, it then points the single BitmapWrapper at that path and loads it into the
 * image.
 */
package com.ralvavan.dp.reader.gui.browsebar.stackbar;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ralvavan.utils.adapter.AFIGenItem;
import com.ralvavan.utils.media.BitmapWrapper;

/**
 * A page of an article of the stack bar: its preview, with the page gap under it.
 */
public class PagedPageItem extends FrameLayout implements AFIGenItem
{
	private ImageView previewImage;
	private BitmapWrapper previewLoader;
	private PagedPageModel model;

	public PagedPageItem(Context context)
	{
		super(context);
		previewImage = new ImageView(context);
		previewImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
		previewImage.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		addView(previewImage);
		// One loader per row, tied to this image view and reused for every page the row shows.
		previewLoader = new BitmapWrapper(context, new BitmapWrapper.SimpleImageViewProviderListener(previewImage));
	}

	public PagedPageModel getModel()
	{
		return model;
	}

	@Override
	public void updateModel(Object model)
	{
		this.model = (PagedPageModel) model;
		// Bottom padding only, so the gap appears under the preview while the MATCH_PARENT image
		// stays inside the padding.
		setPadding(0, 0, 0, this.model.getPageGap());
		// Rows are recycled: the previous page's preview goes before the new one loads.
		previewImage.setImageBitmap(null);
		// With no path the row stays blank after the clear above.
		if (this.model.getPreviewFilePath() != null)
		{
			previewLoader.reuse(this.model.getPreviewFilePath());
			previewLoader.load();
		}
	}
}
