package com.ralvavan.dp.reader.layoutelements.cameracapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ViewSwitcher;

import com.ralvavan.dp.reader.ReaderPrivateActivity;
import com.ralvavan.dp.reader.ReaderTesting;
import com.ralvavan.dp.reader.layoutelements.image.LEImage;
import com.ralvavan.utils.widgets.CameraView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;

/** Taking a photo and clipping it to an element's portrait and landscape shapes. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraCaptureActivityTest.PictureCamera.class)
public class CameraCaptureActivityTest {

    /** The device camera: its pictures are a plain 400x300 JPEG. */
    @Implements(Camera.class)
    public static class PictureCamera extends ShadowCamera {
        @RealObject
        private Camera camera;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "jpg", out);
                jpeg.onPictureTaken(out.toByteArray(), camera);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The capture screen opened with the intent: a photo taken, then a tap on it saves its clippings. */
    private static CameraCaptureActivity takePhoto(Intent intent) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        CameraCaptureActivity activity = Robolectric.buildActivity(CameraCaptureActivity.class, intent).setup().get();

        // the preview surface comes up, then the capture button takes the picture
        CameraViewer viewer = (CameraViewer) ((ViewSwitcher) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        viewer.cameraView.onSurfaceTextureAvailable(new SurfaceTexture(0), 800, 600);
        viewer.captureButton.performClick();
        assertTrue(!activity.isCameraViewShown());

        // a tap on the picture saves both clippings
        ClippingImageView clipping = (ClippingImageView) ((ViewSwitcher) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        long now = SystemClock.uptimeMillis();
        clipping.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        clipping.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        return activity;
    }

    @Test
    public void aCapturedPhotoIsClippedToBothRatiosOnTap() throws Exception {
        File vertical = new File(folder.getRoot(), "v.jpg");
        File horizontal = new File(folder.getRoot(), "h.jpg");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CameraCaptureActivity.class);
        intent.putExtra(CameraCaptureActivity.EXTRA_LAYOUTELEMENT_VERTICAL_RATIO, 0.5f);
        intent.putExtra(CameraCaptureActivity.EXTRA_LAYOUTELEMENT_HORIZONTAL_RATIO, 2f);
        intent.putExtra(CameraCaptureActivity.EXTRA_VIMAGE_PATH, vertical.getAbsolutePath());
        intent.putExtra(CameraCaptureActivity.EXTRA_HIMAGE_PATH, horizontal.getAbsolutePath());
        CameraCaptureActivity activity = takePhoto(intent);

        BufferedImage v = ImageIO.read(vertical);
        BufferedImage h = ImageIO.read(horizontal);
        assertEquals(150 + "x" + 300, v.getWidth() + "x" + v.getHeight());
        assertEquals(400 + "x" + 200, h.getWidth() + "x" + h.getHeight());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aPhotoTakenForAnImageOfTheReaderShowsOnItsPageBack() throws Exception {
        // the sample issue, its cover (whose pages give no pageIndex) holding an image that takes a photo
        File issue = ReaderTesting.copySample(folder.getRoot(),
                "<image id=\"portrait\" relativeFrame=\"0.1 0.3 0.4 0.4\" fileSource=\"images/cliffs.png\"><action name=\"photoCapture\" targetId=\"self\"/></image>");
        ActivityController<ReaderPrivateActivity> reader = ReaderTesting.open(issue, false);
        LEImage portrait = (LEImage) reader.get().getReaderView().getCurrentLayoutContainer().getChildrenCollection().get("portrait");
        int[] at = new int[2];
        portrait.getLocationOnScreen(at);
        ReaderTesting.touch(reader.get(), at[0] + 5, at[1] + 5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        // the photo, clipped to the image's shape (0.4 x 0.4 of a 768 x 1024 page), shows once the reader is back
        takePhoto(shadowOf(reader.get()).getNextStartedActivity());
        reader.pause().resume();
        Bitmap shown = ((BitmapDrawable) portrait.getKenBurnsImageView().getDrawable()).getBitmap();
        assertEquals(225 + "x" + 300, shown.getWidth() + "x" + shown.getHeight());
        ReaderTesting.close(reader);
    }
}
