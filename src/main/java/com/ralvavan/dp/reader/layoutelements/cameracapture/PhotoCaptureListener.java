package com.ralvavan.dp.reader.layoutelements.cameracapture;

import com.ralvavan.dp.reader.model.actions.AveActionPhotoCapture;

/**
 * Listener for the photo capture action
 *
 */
public interface PhotoCaptureListener
{
	/**
	 * Called with the action that triggered the capture.
	 */
	public void onPhotoCapture(AveActionPhotoCapture photoCapture);
}
