/*
 * Registers itself as its own SurfaceTextureListener and keeps a caller's listener aside, so each
 * surface event first opens or closes the camera and then reaches that listener. The camera is
 * open only between surface available and surface destroyed, and is found by the facing in
 * _cameraType. Switching the facing reopens the camera when a surface exists. getPerfectSizeLayout
 * reads the open camera's preview size, and takePicture writes the bytes the camera returns to a
 * file and reports the path.
 */
package com.ralvavan.utils.widgets;

import android.content.Context;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.Surface;
import android.view.TextureView;
import android.view.WindowManager;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A camera preview in a TextureView: it opens the camera while its surface exists, switches between
 * the back and front cameras, and takes pictures into files. A surface listener set on it hears the
 * surface events after the camera is opened.
 */
@SuppressWarnings("deprecation")
public class CameraView extends TextureView implements TextureView.SurfaceTextureListener {

    /**
     * Receives the result of takePicture.
     */
    public interface OnCameraViewListener {
        /** The picture's file, or null when none was saved. */
        public void onPictureTaken(String path);

        public void onVideoRecorded(String path);
    }

    /**
     * The open camera, or null when none is open or opening failed.
     */
    private Camera _camera;
    private int _cameraType = Camera.CameraInfo.CAMERA_FACING_BACK;
    /**
     * Non-null only between surface available and surface destroyed; openCamera hands it to the
     * camera for the preview.
     */
    private SurfaceTexture _surfaceTexture;
    private TextureView.SurfaceTextureListener _externalListener;

    public CameraView(Context context) {
        super(context);
        // Calls the superclass directly, because the override below only stores an outside
        // listener.
        super.setSurfaceTextureListener(this);
    }

    @Override
    public void setSurfaceTextureListener(TextureView.SurfaceTextureListener listener) {
        _externalListener = listener;
    }

    /** The facing of the camera used, as in Camera.CameraInfo. */
    public int getCameraType() {
        return _cameraType;
    }

    /** Goes to the other camera, when the device has one. */
    public void switchBetweenCamera() {
        int other = _cameraType == Camera.CameraInfo.CAMERA_FACING_BACK ? Camera.CameraInfo.CAMERA_FACING_FRONT
                : Camera.CameraInfo.CAMERA_FACING_BACK;
        // Without a camera of the other facing, the current one stays in use.
        if (findCamera(other) < 0) {
            return;
        }
        _cameraType = other;
        // Without a surface the new facing is only remembered, and the next openCamera uses it.
        if (_surfaceTexture != null) {
            closeCamera();
            openCamera();
        }
    }

    /**
     * The largest size with the preview's shape that fits in the given size (fit) or covers it (not
     * fit); the given size itself when the camera cannot tell.
     */
    public Point getPerfectSizeLayout(Point displaySize, int cameraType, boolean fit) {
        // Also falls back when asked about a facing that is not open, since the preview size is
        // read from the open camera.
        if (_camera == null || cameraType != _cameraType) {
            return new Point(displaySize);
        }
        Camera.Size preview = _camera.getParameters().getPreviewSize();
        float previewRatio = (float) preview.width / preview.height;
        // the preview is landscape; a portrait display shows it turned
        if (displaySize.y > displaySize.x) {
            previewRatio = 1f / previewRatio;
        }
        float displayRatio = (float) displaySize.x / displaySize.y;
        // In that example the display ratio is 0.6: fit makes the height the limit, giving
        // 1012x1800, while cover makes the width the limit, giving 1080x1920.
        boolean widthLimits = fit ? previewRatio > displayRatio : previewRatio < displayRatio;
        if (widthLimits) {
            return new Point(displaySize.x, (int) (displaySize.x / previewRatio));
        }
        return new Point((int) (displaySize.y * previewRatio), displaySize.y);
    }

    /** Takes a picture into the file; restartPreview starts the preview again after. */
    public void takePicture(final String path, final OnCameraViewListener listener, final boolean restartPreview) {
        // With no open camera the listener hears null at once.
        if (_camera == null) {
            if (listener != null) {
                listener.onPictureTaken(null);
            }
            return;
        }
        _camera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                // Stays null when no path is given, or when writing or closing the file fails.
                String saved = null;
                if (path != null) {
                    FileOutputStream out = null;
                    try {
                        out = new FileOutputStream(path);
                        out.write(data);
                        saved = path;
                    } catch (IOException e) {
                        saved = null;
                    } finally {
                        if (out != null) {
                            try {
                                out.close();
                            } catch (IOException e) {
                                saved = null;
                            }
                        }
                    }
                }
                // The camera stops its preview after taking a picture, so the preview must be
                // started again to keep showing.
                if (restartPreview) {
                    camera.startPreview();
                }
                if (listener != null) {
                    listener.onPictureTaken(saved);
                }
            }
        });
    }

    /**
     * Index of the first camera with that facing, or -1 when none has it.
     */
    private static int findCamera(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return i;
            }
        }
        return -1;
    }

    private void openCamera() {
        // Without a camera of that facing, _camera stays null.
        int id = findCamera(_cameraType);
        if (id < 0) {
            return;
        }
        // The orientation and texture are set before the preview starts.
        try {
            _camera = Camera.open(id);
            _camera.setDisplayOrientation(displayOrientation(id));
            _camera.setPreviewTexture(_surfaceTexture);
            _camera.startPreview();
        } catch (IOException e) {
            // Releases a camera that opened but could not preview, leaving _camera null.
            closeCamera();
        } catch (RuntimeException e) {
            // the camera is in use or not allowed
            closeCamera();
        }
    }

    /** Turn of the preview for the screen's rotation and the camera's mounting. */
    private int displayOrientation(int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int rotation = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        // Example: a back camera mounted at 90 with the screen at rotation 90 gives (90 - 90 +
        // 360) % 360 = 0; a front camera mounted at 270 with the screen at rotation 0 gives (360 -
        // 270) % 360 = 90.
        int degrees = rotation == Surface.ROTATION_90 ? 90 : rotation == Surface.ROTATION_180 ? 180 : rotation == Surface.ROTATION_270 ? 270 : 0;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // the front camera's image is mirrored
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }

    private void closeCamera() {
        if (_camera != null) {
            _camera.stopPreview();
            _camera.release();
            _camera = null;
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Stored before openCamera, which uses it as the preview texture.
        _surfaceTexture = surface;
        openCamera();
        if (_externalListener != null) {
            _externalListener.onSurfaceTextureAvailable(surface, width, height);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        if (_externalListener != null) {
            _externalListener.onSurfaceTextureSizeChanged(surface, width, height);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // The camera is released before the surface goes; returning true lets the TextureView
        // release the SurfaceTexture.
        closeCamera();
        _surfaceTexture = null;
        if (_externalListener != null) {
            _externalListener.onSurfaceTextureDestroyed(surface);
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        if (_externalListener != null) {
            _externalListener.onSurfaceTextureUpdated(surface);
        }
    }
}
