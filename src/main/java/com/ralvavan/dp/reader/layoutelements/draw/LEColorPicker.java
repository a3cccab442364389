/*
 * Shows an image scaled to fit and lets the user sample a pixel from it. The picked color is
 * dispatched, with the description's color channel, to ColorPickListener listeners through
 * DispatchListenersManager. The image is handled by a BitmapWrapper that onPreload creates. The
 * lifecycle callbacks then drive it through load, unload, destroy, pause and resume, and it
 * reports back through onValidBitmap and onInvalidBitmap. Taps arrive from
 * ColorPickerGestureHandler as view-relative coordinates.
 */
package com.ralvavan.dp.reader.layoutelements.draw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ralvavan.dp.reader.engine.ColorPickListener;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementGestureHandler;
import com.ralvavan.dp.reader.model.Status.LoadState;
import com.ralvavan.dp.reader.model.layoutelements.LEColorPickerDescription;
import com.ralvavan.events.DispatchEvent2;
import com.ralvavan.events.DispatchListenersManager;
import com.ralvavan.utils.media.BitmapWrapper;
import com.ralvavan.utils.media.BitmapWrapper.BitmapWrapperListener;

public class LEColorPicker extends LayoutElement<LEColorPickerDescription> implements BitmapWrapperListener
{
	private BitmapWrapper bitmapWrapper;
	
	private ImageView imageView;
	
	private ColorPickerGestureHandler gestureListener;
		
	public LEColorPicker(Context context)
	{
		super(context);
		initImageView();		
		
		gestureListener = new ColorPickerGestureHandler(this);		
	}

	private void initImageView()
	{
		imageView = new ImageView(getContext());
		FrameLayout.LayoutParams lpIV = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		imageView.setLayoutParams(lpIV);
		// FIT_CENTER scales and centers the bitmap, so view coordinates differ from bitmap pixels;
		// pickColorAt undoes this with the inverse image matrix.
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		
		addView(imageView);
	}
	
	@Override
	public void onPreload()
	{
		setLoadContentState(LoadState.Loading);
		// onPreload has to run before onLoad and the other lifecycle calls, since each of them
		// dereferences the wrapper created here.
		bitmapWrapper = new BitmapWrapper(getContext(), _layoutElementDescription.getImage().getAbsoluteFilePath(), this);	
		bitmapWrapper.preload();
	}

	@Override
	public void onLoad() 
	{
		bitmapWrapper.load();
	}
	
	@Override
	public void onStart()
	{		
	}

	@Override
	public void onPause()
	{				
	}
	
	@Override
	public void onUnload()
	{
	    bitmapWrapper.unload();
	}
	
	@Override
	public void onDestroy()
	{
	    bitmapWrapper.destroy();
	}

	@Override
	public void onActivityPause()
	{
	    bitmapWrapper.pause();
	}
	
	@Override
	public void onActivityResume()
	{
	    bitmapWrapper.resume();
	}
	
	@Override
	public LayoutElementGestureHandler<?> getEventWellListener()
	{
		return gestureListener;
	}
	
	/**************************************************************************/
	// BitmapWrapperListener implementation
	/**************************************************************************/
	
    @Override
    public void onValidBitmap(BitmapWrapper wrapper, Bitmap bitmap)
    {
        imageView.setImageBitmap(bitmap);
        // The load state becomes Loaded only once the bitmap is actually shown.
        setLoadContentState(LoadState.Loaded);
    }

    @Override
    public void onInvalidBitmap(BitmapWrapper wrapper, Throwable exception)
    {
        // On failure the image is cleared to transparent.
        imageView.setImageResource(android.R.color.transparent);        
    }   
	
	public void pickColorAt(int x, int y)
	{
		// Taps before the bitmap has loaded are ignored.
		if (bitmapWrapper.loaded()) {
			Matrix inverse = new Matrix();
			// Inverting the image matrix maps a view point back to bitmap pixels. Example: with
			// the bitmap scaled by 2 and shifted 50 pixels right, view point (250, 100) maps to
			// pixel (100, 50).
			imageView.getImageMatrix().invert(inverse);
			float pt[] = { x, y };
			inverse.mapPoints(pt);
			Bitmap bitmap = bitmapWrapper.get();
			int px = (int)pt[0];
			int py = (int)pt[1];
			// taps outside the fitted image have no pixel to pick
			if (px < 0 || py < 0 || px >= bitmap.getWidth() || py >= bitmap.getHeight()) {
				return;
			}
			int pickedColor = bitmap.getPixel(px, py);
			
			// ignore (nearly) transparent pixels			
			if (Color.alpha(pickedColor) > 9) {					
				// Alpha runs from 0 to 255, and only pixels with alpha 10 or more are dispatched.
				// The channel and color passed to perform come back as the two extra dispatch
				// arguments and are cast to Integer for each listener.
				DispatchListenersManager.getInstance().perform(new DispatchEvent2(ColorPickListener.class)
				{			
					@Override
					public void dispatch(Object listener, Object channelId, Object color)
					{
						pickColor((ColorPickListener)listener, (Integer)channelId, (Integer)color);
					}
					
					public void pickColor(ColorPickListener listener, Integer channelId, Integer color)
					{
						listener.onColorPicked(channelId, color);
					}
				}, _layoutElementDescription.getColorChannel(), pickedColor);				
			}
		}		
	}	
}
