/*
 * Builds a camera screen from a CameraView preview and a right-hand button panel with
 * switch-camera, gallery and capture buttons. init creates the views, layout params, listeners and
 * hierarchy in a fixed order. An OrientationEventListener turns sensor angles, corrected by the
 * display's natural rotation, into button rotations animated by rotateView, so the buttons follow
 * the device while the activity stays locked to landscape. currentRotation is the state shared by
 * that listener, the two rotation helpers and the per-button layout listeners. When the preview
 * surface appears, the camera view is resized and centered, and button clicks switch cameras, open
 * the gallery or take a picture into capturePath.
 */
package com.ralvavan.dp.reader.layoutelements.cameracapture;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.OrientationEventListener;
import android.view.TextureView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.ralvavan.dp.reader.engine.EngineResources;
import com.ralvavan.utils.ButtonUtils;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.ViewUtils;
import com.ralvavan.utils.widgets.CameraView;

@SuppressLint("NewApi")
public class CameraViewer extends FrameLayout implements TextureView.SurfaceTextureListener, View.OnClickListener {

    protected CameraView cameraView;
    protected RelativeLayout buttonPanel;
    protected Button switchButton;
    protected Button captureButton;
    protected Button galleryButton;

    protected FrameLayout.LayoutParams cameraLayoutParams;
    protected FrameLayout.LayoutParams buttonPanelLayoutParams;
    protected RelativeLayout.LayoutParams switchButtonLayoutParams;
    protected RelativeLayout.LayoutParams captureButtonLayoutParams;
    protected RelativeLayout.LayoutParams galleryButtonLayoutParams;
    protected CameraView.OnCameraViewListener cameraViewListener;
    protected OrientationEventListener orientationListener;
    protected String capturePath;
    /**
     * Rotation last applied to the buttons, in degrees; the helpers below only ever store 0, 90,
     * -90, 180 or -180 here.
     */
    protected int currentRotation;
    /**
     * 0 when the display's natural orientation is landscape and 90 when it is portrait; it is
     * added to every sensor angle before the rotation is computed.
     */
    protected int naturalRotation;
    /**
     * Set by the layout listeners so the next orientation callback reapplies the rotation even
     * when the target has not changed.
     */
    protected boolean forceRotationUpdate;

    /**
     * Same value as CameraCaptureActivity.IMAGE_SELECT, which is the request code that activity's
     * onActivityResult checks.
     */
    private static final int IMAGE_SELECT = 801;

    public CameraViewer(Context context) {
        super(context);
        init();
    }

    public CameraViewer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CameraViewer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Order matters here. createViews assigns the gallery button id that createLayoutParams uses
     * in its BELOW rule. setListeners creates orientationListener before any layout pass can fire
     * the layout listeners registered in createViews.
     */
    public void init() {
        createViews();
        createLayoutParams();
        setListeners();
        addChildViews();
    }

    public void createViews() {
        cameraView = new CameraView(getContext());
        buttonPanel = new RelativeLayout(getContext());
        switchButton = new Button(getContext());
        captureButton = new Button(getContext());
        galleryButton = new Button(getContext());

        switchButton.setOnTouchListener(ButtonUtils.getFilterTouchListener(new PorterDuffColorFilter(0xFF999999, PorterDuff.Mode.SRC_ATOP)));
        captureButton.setOnTouchListener(ButtonUtils.getFilterTouchListener(new PorterDuffColorFilter(0xFF999999, PorterDuff.Mode.SRC_ATOP)));
        galleryButton.setOnTouchListener(ButtonUtils.getFilterTouchListener(new PorterDuffColorFilter(0xFF999999, PorterDuff.Mode.SRC_ATOP)));
        
        registerLayoutListeners();

        int panelPadding = Pixels.convertDipsToPixels(getContext(), 5);

        galleryButton.setId(EngineResources.Ids.afdpreaderengine_cameracapture_gallerycamera_button);

        buttonPanel.setBackgroundColor(getResources().getColor(EngineResources.Colors.afdpreaderengine_cameracapture_button_panel_color));

        buttonPanel.setPadding(panelPadding, panelPadding, panelPadding, panelPadding);

        ViewUtils.setBackgroundDrawable(switchButton, getResources().getDrawable(EngineResources.DrawableIds.afau_cameracapture_switch_button));
        ViewUtils.setBackgroundDrawable(captureButton, getResources().getDrawable(EngineResources.DrawableIds.afau_cameracapture_capture_button));
        ViewUtils.setBackgroundDrawable(galleryButton, getResources().getDrawable(EngineResources.DrawableIds.afau_cameracapture_gallery_button));
        
        // With one camera or none, the switch button is drawn grayed out permanently and given a
        // touch listener that receives the same gray filter for both arguments.
        if (Camera.getNumberOfCameras() <= 1) {

            // Only one camera: show the switch button as disabled
            switchButton.getBackground().setColorFilter(0xff999999, PorterDuff.Mode.SRC_ATOP);
            switchButton.setOnTouchListener(ButtonUtils.getFilterTouchListener(new PorterDuffColorFilter(0xff999999, PorterDuff.Mode.SRC_ATOP),
                            new PorterDuffColorFilter(0xff999999, PorterDuff.Mode.SRC_ATOP)));
        }
    }

    public void createLayoutParams() {
        cameraLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // The panel spans the full height against the right edge, and only as wide as its buttons.
        buttonPanelLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
        buttonPanelLayoutParams.gravity = Gravity.RIGHT | Gravity.TOP;

        switchButtonLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        galleryButtonLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        captureButtonLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        // Tablets place the switch button directly under the gallery button at the top, while
        // phones push it to the bottom; the capture button is centered in both cases.
        if (isTablet(getContext())) {
            galleryButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            galleryButtonLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            switchButtonLayoutParams.addRule(RelativeLayout.BELOW, galleryButton.getId());
            switchButtonLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        } else {
            galleryButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            galleryButtonLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            switchButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            switchButtonLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        }
        captureButtonLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

    }

    public void addChildViews() {
        buttonPanel.addView(switchButton, switchButtonLayoutParams);
        buttonPanel.addView(galleryButton, galleryButtonLayoutParams);
        buttonPanel.addView(captureButton, captureButtonLayoutParams);
        addView(cameraView, cameraLayoutParams);
        addView(buttonPanel, buttonPanelLayoutParams);
    }

    public void setListeners() {
        cameraView.setSurfaceTextureListener(this);
        switchButton.setOnClickListener(this);
        galleryButton.setOnClickListener(this);
        captureButton.setOnClickListener(this);
        setupOrientation();
    }

    public void setupOrientation() {
        int sizeX = DeviceUtils.getDisplaySize(getContext()).x;
        int sizeY = DeviceUtils.getDisplaySize(getContext()).y;
        int rotation = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        // Even rotation values are 0 and 180 degrees. For example, a portrait-native phone held in
        // landscape reports rotation 1 with sizeX > sizeY, so neither test matches and
        // naturalRotation becomes 90. A landscape-native tablet at rotation 0 with sizeX > sizeY
        // gets 0.
        if ((sizeX > sizeY && rotation % 2 == 0) || (sizeX < sizeY && rotation % 2 != 0))
            naturalRotation = 0;
        else
            naturalRotation = 90;

        if ((((Activity) getContext()).getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                || ((Activity) getContext()).getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_SENSOR)
                && Build.VERSION.SDK_INT >= 11) {
            orientationListener = new OrientationEventListener(getContext()) {

                @Override
                public void onOrientationChanged(int orientation) {
                    // Angles of 0 and below, including the sensor's unknown value of -1, are
                    // ignored. For example, with naturalRotation 90 and currentRotation 0, a
                    // sensor angle of 10 becomes 100 and gives a target of -90, so the buttons
                    // animate from 0 to -90 and currentRotation becomes -90.
                    if (orientation > 0 && (currentRotation != getTargetRotation(orientation + naturalRotation) || forceRotationUpdate)) {
                        forceRotationUpdate = false;

                        rotateView(switchButton, currentRotation, getTransitionRotation(orientation + naturalRotation), 300);
                        rotateView(galleryButton, currentRotation, getTransitionRotation(orientation + naturalRotation), 300);
                        rotateView(captureButton, currentRotation, getTransitionRotation(orientation + naturalRotation), 300);

                        // The animation end angle can differ from the stored target: starting from
                        // 180, an angle of 100 animates to 270 but stores -90. Both draw the same,
                        // and storing the target keeps currentRotation within ±180.
                        currentRotation = getTargetRotation(orientation + naturalRotation);
                        requestLayout();
                        invalidate();
                    }
                }
            };
            orientationListener.enable();
        }
    }


	private void registerLayoutListeners()
	{
		// Once each button is laid out, apply the current rotation to it
		ViewTreeObserver viewTreeObserverSwitch = switchButton.getViewTreeObserver();
		viewTreeObserverSwitch.addOnGlobalLayoutListener(createGlobalLayoutListener());
		
		ViewTreeObserver viewTreeObserverGallery = galleryButton.getViewTreeObserver();
		viewTreeObserverGallery.addOnGlobalLayoutListener(createGlobalLayoutListener());
		
		ViewTreeObserver viewTreeObserverCapture = captureButton.getViewTreeObserver();
		viewTreeObserverCapture.addOnGlobalLayoutListener(createGlobalLayoutListener());
	}

    /**
     * Each call returns a new listener with its own handled flag, so it acts only on the first
     * global layout. At that point it pushes currentRotation through the orientation callback with
     * forceRotationUpdate set.
     */
    public ViewTreeObserver.OnGlobalLayoutListener createGlobalLayoutListener() {
        return new ViewTreeObserver.OnGlobalLayoutListener() {
            boolean handled = false;

            @Override
            public void onGlobalLayout() {
                if (!handled) {
                    handled = true;

                    forceRotationUpdate = true;
                    orientationListener.onOrientationChanged(currentRotation);
                }
            }
        };
    }

    public void rotateView(View v, int start, int end, int duration) {
        // Detached or hidden views are skipped and keep their old angle, though the caller still
        // updates currentRotation.
        if (v.getParent() != null && v.isShown()) {
            int pivotX = v.getWidth() / 2;
            int pivotY = v.getHeight() / 2;

            // Rotates about the view's center in pixels; fillAfter keeps the end angle after the
            // animation finishes, because the animation alone does not change the view's own
            // rotation.
            RotateAnimation anim = new RotateAnimation(start, end, pivotX, pivotY);
            anim.setDuration(duration);
            anim.setFillAfter(true);
            anim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationRepeat(Animation arg0) {
                }

                @Override
                public void onAnimationEnd(Animation arg0) {
                    requestLayout();
                    invalidate();
                }

                @Override
                public void onAnimationStart(Animation arg0) {
                }
            });

            v.startAnimation(anim);
        }
    }

    /**
     * Picks the end angle so the turn goes the short way from currentRotation. For example,
     * orientation 100 with currentRotation 180 gives 270, a 90-degree turn, rather than -90, which
     * would be a 270-degree turn back. Angles below 45 or above 315 give 0, and exactly 315 keeps
     * currentRotation.
     */
    public int getTransitionRotation(int orientation) {
        int rotation = 0;
        orientation = orientation % 360;

        // Orientations close to 0 degrees keep rotation 0
        if (((orientation >= 45) || (orientation < 0)) && ((orientation <= 315) || (orientation >= 361))) {
            if (orientation >= 45 && orientation < 135) {
                rotation = (currentRotation <= 0) ? -90 : 270;
            } else if (orientation >= 135 && orientation < 225) {
                rotation = (currentRotation > 0) ? 180 : -180;
            } else if (orientation >= 225 && orientation < 315) {
                rotation = (currentRotation >= 0) ? 90 : -270;
            } else if (orientation >= 0) {
                rotation = currentRotation;
            }
        }
        return rotation;
    }

    /**
     * Returns the angle to store rather than to animate to: -90 for 45 to 134 and 90 for 225 to
     * 314. For 135 to 224 it gives 180 only when currentRotation is positive and -180 otherwise.
     */
    public int getTargetRotation(int orientation) {
        int rotation = 0;
        orientation = orientation % 360;

        // Orientations close to 0 degrees keep rotation 0
        if (((orientation >= 45) || (orientation < 0)) && ((orientation <= 315) || (orientation >= 361))) {
            if (orientation >= 45 && orientation < 135) {
                rotation = -90;
            } else if (orientation >= 135 && orientation < 225) {
                rotation = (currentRotation > 0) ? 180 : -180;
            } else if (orientation >= 225 && orientation < 315) {
                rotation = 90;
            } else if (orientation >= 0) {
                // keep the existing rotation
                rotation = currentRotation;
            }
        }
        return rotation;
    }

    public void setOnCameraViewListener(CameraView.OnCameraViewListener cameraViewListener) {
        this.cameraViewListener = cameraViewListener;
    }

    public void setCapturePath(String capturePath) {
        this.capturePath = capturePath;
    }

    public boolean isTablet(Context context) {
        // 4 is the value of the platform's xlarge screen size class, compared after masking out
        // the size bits.
        boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == 4);
        boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
        return (xlarge || large);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture arg0, int width, int height) {
        // Re-enables the listener that onSurfaceTextureDestroyed disabled, so button rotation
        // resumes when the preview returns.
        orientationListener.enable();

        Point displaySize = new Point(width, height);
        // The camera view takes the size CameraView.getPerfectSizeLayout returns for this surface
        // and camera type, then is centered; these params are the ones already attached, so
        // requestLayout applies them.
        Point cp = cameraView.getPerfectSizeLayout(displaySize, cameraView.getCameraType(), true);

        cameraLayoutParams.width = cp.x;
        cameraLayoutParams.height = cp.y;
        cameraLayoutParams.gravity = Gravity.CENTER;

        requestLayout();
        invalidate();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture arg0, int arg1, int arg2) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture arg0) {
        orientationListener.disable();

        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture arg0) {
    }

    @Override
    public void onClick(View v) {
        if (switchButton == v) {
            cameraView.switchBetweenCamera();
        } else if (galleryButton == v) {
            // The cast requires the hosting context to be an Activity, and the picked image is
            // delivered to that activity's onActivityResult.
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            ((Activity) getContext()).startActivityForResult(intent, IMAGE_SELECT);
        } else if (captureButton == v) {
            // capturePath is the file CameraCaptureActivity sets with setCapturePath.
            cameraView.takePicture(capturePath, cameraViewListener, true);
        }
    }
}
