/*
 * A frame layout element that only paints its background during preload, chosen by the
 * description's frame type: 0 gives a solid color, 1 a two-color gradient, and 2 a toast. Every
 * other lifecycle hook is empty, the memory size is reported as zero and no gesture handler is
 * supplied.
 */
package com.ralvavan.dp.reader.layoutelements.frame;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.widget.Toast;

import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementGestureHandler;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.Status;
import com.ralvavan.dp.reader.model.layoutelements.LEFrameDescription;

public class LEFrame extends LayoutElement<LEFrameDescription> {

	public LEFrame(Context context) {
		super(context);
	}

	@Override
	public void onPreload() {
		// Frame types other than 0, 1 and 2 set no background but are still marked loaded.
		int frameType = _layoutElementDescription.getFrameType();

		if (frameType == 0) { // Classic frame
			setBackgroundColor(_layoutElementDescription.getColor());
		} else if (frameType == 1) { // Gradient
			int[] colorArray = { _layoutElementDescription.getColor1(),
					_layoutElementDescription.getColor2() };
			GradientDrawable.Orientation orientation = GradientDrawable.Orientation.LEFT_RIGHT;
			// Only "top" gives a vertical gradient; any other value, including null, keeps left to
			// right, and calling equals on the literal avoids a null dereference.
			if("top".equals(_layoutElementDescription.getGradientDirection()))
				orientation = GradientDrawable.Orientation.TOP_BOTTOM;
			GradientDrawable gradDrawable = new GradientDrawable(orientation,
					colorArray);
			setBackgroundDrawable(gradDrawable);
		} else if (frameType == 2) { // Complex Shape
			((Activity) getContext()).runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// The toast is posted through the hosting Activity's UI thread, so
					// getContext() must return an Activity or the cast fails.
					Toast.makeText(getContext(),
							"complex frame shapes not implemented yet !",
							Toast.LENGTH_LONG).show();

				}
			});
		}
		// Reached for every frame type, so loading always completes here.
		setLoadContentState(Status.LoadState.Loaded);
	}

	@Override
	public void onLoad() {
	}

	@Override
	public void onStart() {
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onUnload() {
	}

	@Override
	public void onDestroy() {
	}

	@Override
	public void onParentVisibleRectChange(Constants.Rect previousVisibleRect,
			Constants.Rect currentVisibleRect) {
	}

	@Override
	protected long onComputeMemorySize() {
		return 0;
	}

	@Override
	public LayoutElementGestureHandler<?> getEventWellListener() {
		return null;
	}

}
