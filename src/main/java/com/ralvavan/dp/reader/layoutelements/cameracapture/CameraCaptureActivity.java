/*
 * Runs a two-screen capture flow inside a ViewSwitcher. Child 0 is a CameraViewer preview and
 * child 1 is a ClippingImageView, which clips the chosen image to the layout element's vertical
 * and horizontal ratios and output paths. An image can come from the camera through
 * onPictureTaken, from the gallery through onActivityResult, or, in screenshot mode, from the path
 * given in the intent. Each of these routes hands a Uri to the clipping view and moves to it.
 * Cancelling clears the image and returns to the camera locked in landscape, while saving finishes
 * the activity.
 */
package com.ralvavan.dp.reader.layoutelements.cameracapture;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ViewSwitcher;

import com.ralvavan.utils.widgets.CameraView;

import java.io.File;

public class CameraCaptureActivity extends Activity implements ClippingImageView.OnClippingImageViewListener, CameraView.OnCameraViewListener
{
	public static final String EXTRA_HIMAGE_PATH = "horizontalLayoutElementImagePath";
	public static final String EXTRA_VIMAGE_PATH = "VerticalLayoutElementImagePath";
	public static final String EXTRA_SCREENSHOT_PATH = "ScreenshotImagePath";
	public static final String EXTRA_SCREENSHOT_ACTION = "callScreenShot";
	public static final String EXTRA_LAYOUTELEMENT_VERTICAL_RATIO = "LayoutElementVRatio";
	public static final String EXTRA_LAYOUTELEMENT_HORIZONTAL_RATIO = "LayoutElementHRatio";

    /**
     * Request code for the gallery pick. CameraViewer starts that pick using its own constant of
     * the same value, 801, so the two must stay equal for onActivityResult to accept the result.
     */
    public static final int IMAGE_SELECT = 801;

    private CameraViewer _cameraView;
    private AlphaAnimation _animVisibilityIn;
    private AlphaAnimation _animVisibilityOut;

    private ViewSwitcher _contentView;
    private ClippingImageView _captureView;
    private String _captureHFilePath;
    private String _captureVFilePath;
    private String _captureScreenshotPath;
    private boolean _callScreenShot;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

		_captureHFilePath = getIntent().getStringExtra(EXTRA_HIMAGE_PATH);
		_captureVFilePath = getIntent().getStringExtra(EXTRA_VIMAGE_PATH);
		_callScreenShot = getIntent().getBooleanExtra(EXTRA_SCREENSHOT_ACTION, false);
		_captureScreenshotPath = getIntent().getStringExtra(EXTRA_SCREENSHOT_PATH);
		// Both ratios default to 0 when the extras are absent, and both go to the
		// ClippingImageView constructor with the vertical one first.
		final float layoutElementHRatio = getIntent()
				.getFloatExtra(EXTRA_LAYOUTELEMENT_HORIZONTAL_RATIO, 0);
		final float layoutElementVRatio = getIntent().getFloatExtra(
				EXTRA_LAYOUTELEMENT_VERTICAL_RATIO, 0);

		// The camera screen is locked to landscape; showClippingImageView later lets the
		// orientation follow the sensor.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        buildAnimations();

        _contentView = new ViewSwitcher(this);
        _contentView.setBackgroundColor(Color.BLACK);

        _cameraView = new CameraViewer(this);
        _cameraView.setOnCameraViewListener(this);
        // The picture is taken into a cache file, then clipped into the element's two paths.
        _cameraView.setCapturePath(new File(getCacheDir(), "CameraCapture.jpg").getAbsolutePath());

        _captureView = new ClippingImageView(this, layoutElementVRatio, layoutElementHRatio);
        _captureView.setHFilePath(_captureHFilePath);
        _captureView.setVFilePath(_captureVFilePath);
        _captureView.setOnClippingImageViewListener(this);


		// In screenshot mode the camera preview is never added, so the clipping view becomes child
		// 0 and isCameraViewShown reports true; back then closes the activity instead of
		// cancelling.
		if (!_callScreenShot)
		{
			_contentView.addView(_cameraView);
		}
		else
		{
			// _captureScreenshotPath is read from the intent, so this branch runs only when the
			// screenshot path extra was supplied.
			if (_callScreenShot && !TextUtils.isEmpty(_captureScreenshotPath))
			{
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				File imagePathFile = new File(_captureScreenshotPath);
                Uri imageUri = Uri.fromFile(imagePathFile);
				_captureView.setImageUri(imageUri);
			}
		}
        _contentView.addView(_captureView);

        // Animations are assigned only after the first child is chosen, so the initial screen
        // appears without a fade, while later switches fade out over 500 ms and fade in over 500
        // ms.
        _contentView.setDisplayedChild(0);
        _contentView.setInAnimation(_animVisibilityIn);
        _contentView.setOutAnimation(_animVisibilityOut);
        setContentView(_contentView);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful gallery pick that carries data is used; a cancelled pick leaves the
        // camera screen unchanged.
        if (resultCode == Activity.RESULT_OK && requestCode == IMAGE_SELECT && data != null)
        {
            Uri uri = data.getData();
            _captureView.setImageUri(uri);

            showClippingImageView();
        }
    }

    @Override
    public void onBackPressed()
    {
        // From the clipping screen, back acts as a cancel and returns to the camera; from the
        // camera screen it closes the activity.
        if (!isCameraViewShown())
            onClippingCanceled();
        else
            super.onBackPressed();
    }

    protected void buildAnimations()
    {
        _animVisibilityOut = new AlphaAnimation(1, 0);
        _animVisibilityOut.setDuration(500);
        _animVisibilityOut.setInterpolator(new AccelerateInterpolator());

        _animVisibilityIn = new AlphaAnimation(0, 1);
        _animVisibilityIn.setDuration(500);
        _animVisibilityIn.setInterpolator(new DecelerateInterpolator());
    }

    private void showClippingImageView()
    {
        if (isCameraViewShown())
            _contentView.setDisplayedChild(1);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    public boolean isCameraViewShown()
    {
        return _contentView.getDisplayedChild() == 0;
    }

    // #
    // # CameraViewListener methods
    // #

    @Override
    public void onPictureTaken(String path)
    {
        // A null path means no picture was produced, so the camera screen stays.
        if (path != null)
        {
            Uri uri = Uri.fromFile(new File(path));
            _captureView.setImageUri(uri);

            showClippingImageView();
        }
    }

    @Override
    public void onVideoRecorded(String path)
    {
    }

    // #
    // # ClippingViewListener methods
    // #

    @Override
    public void onClippingCanceled()
    {
        if (!isCameraViewShown())
        {
            // The previous image is dropped before switching, so a later capture does not show it.
            _captureView.setImageBitmap(null);
            _contentView.setDisplayedChild(0);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    @Override
    public void onClippingSaved(String filePath)
    {
        finish();
    }

}
