/*
 * Debug screen for stepping through the frames of an animated image by scrolling vertically.
 * onCreate reads the description from the EXTRA_DESC extra and shows a SampleImageView for it.
 * Each accepted scroll moves to the next or previous file source, wrapping at both ends, and loads
 * it at an adaptive sample size. The size doubles while a decode is still pending and halves,
 * every second time, once the last image is shown. Each load also re-arms a 500 ms timer that
 * reloads the current frame at sample size 1.
 */
package com.ralvavan.dp.reader.engine.debug;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.ralvavan.dp.reader.layoutelements.draw.LEDraw;
import com.ralvavan.dp.reader.model.FileSource;
import com.ralvavan.dp.reader.model.layoutelements.LEAnimatedImageDescription;
import com.github.jiboo.dwiinaar.bitmapmanager.AsyncImageView;
import com.github.jiboo.dwiinaar.bitmapmanager.BitmapManager;

import java.io.File;

public class AnimatedImageViewTest extends Activity {
    public static String LOG_TAG = "AnimatedImageViewTest";
    public static String EXTRA_DESC = "LEAnimatedImageDescription";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // The activity must be started with this extra set, since the view reads its file sources
        // while it is being built.
        LEAnimatedImageDescription desc = (LEAnimatedImageDescription) intent.getSerializableExtra(EXTRA_DESC);
        setContentView(new SampleImageView(this, desc));
    }

    class SampleImageView extends AsyncImageView {
        /**
         * Released in onDrawableVisible; onScroll shrinks the sample size only when tryLock
         * succeeds.
         */
        LEDraw.BooleanLock drawLock = new LEDraw.BooleanLock(false);
        int sampleIndex = 0;
        /**
         * Uptime in ms when the last image was shown, or when the view was built; onScroll
         * compares against it.
         */
        long lastScrollTime = 0;
        LEAnimatedImageDescription description;
        int sampleSize = 1;
        GestureDetector gestureDetector;
        /**
         * Reloads the current frame at sample size 1; removing its own callbacks drops any other
         * pending post of it.
         */
        Runnable hiResRunnable = new Runnable() {
            @Override
            public void run() {
                Log.d("DEBUG", "Running HiRes");
                load(createBitmapRequest(sampleIndex, 1));
                removeCallbacks(hiResRunnable);
            }
        };
        int scrollCount = 0;

        public SampleImageView(Context context, LEAnimatedImageDescription description) {
            super(context);
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                public boolean onDown(MotionEvent e) {
                    return true;
                }

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                    // A scroll counts only when more than frame rate × 1000 ms have passed since
                    // the last image was shown; a rate of 0.1 gives 100 ms. Only a shown image
                    // moves lastScrollTime, so while a decode is slow every later scroll passes
                    // and grows the size.
                    if (e2.getEventTime() - lastScrollTime > SampleImageView.this.description.getAnimationFrameRate() * 1000.0F) {
                        // Reduce the sample size only when no image is pending, otherwise increase it
                        if (dKey == null && drawLock.tryLock()) {
                            shrinkSampleSize();
                        } else {
                            growSampleSize();
                        }
                        Log.d("DEBUG", "Current sample size "+sampleSize);
                        // distanceY is the previous position minus the current one, so an upward
                        // drag steps forward; from index 0 with 5 sources, a downward drag wraps
                        // to 4.
                        sampleIndex = wrapIndex(sampleIndex + (distanceY > 0 ? 1 : -1), SampleImageView.this.description.getFileSources().size());
                        loadSample(sampleIndex);
                    }
                    return super.onScroll(e1, e2, distanceX, distanceY);
                }
            });
            this.description = description;
            loadSample(0);
            lastScrollTime = SystemClock.uptimeMillis();
        }

        /**
         * Will wrap around at the ends
         */
        public int wrapIndex(int index, int size) {
            // Java's % keeps the sign, so the second step maps negatives into range: -1 with size
            // 5 gives -1, then 4. size must be positive.
            index = index % size;
            return (index + size) % size;
        }

        public void loadSample(int index) {
            load(createBitmapRequest(index, sampleSize));
            removeCallbacks(hiResRunnable);
            // Re-posting on each load delays the full-resolution reload until 500 ms after the
            // last one.
            postDelayed(hiResRunnable, 500);
        }

        private void growSampleSize() {
            sampleSize = Math.min(16, sampleSize << 1);
        }

        private void shrinkSampleSize() {
            // From 8, the first call only counts and the second halves to 4 and resets the count;
            // growSampleSize leaves the count alone.
            this.scrollCount++;
            if (this.scrollCount <= 1) {
                return;
            }
            sampleSize = Math.max(1, sampleSize >> 1);
            scrollCount = 0;
        }

        private BitmapManager.Request createBitmapRequest(int i, int sampleSize) {
            FileSource fs = (FileSource) description.getFileSources().get(i);
            File api = new File(fs.getAbsoluteFilePath());
            // The suffix check is case-sensitive; JPEG files decode as RGB_565, others as
            // ARGB_8888.
            boolean jpeg = api.getName().endsWith(".jpeg") || api.getName().endsWith(".jpg");
            return BitmapManager.createRequest(
                    BitmapManager.fromFile(api),
                    jpeg ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888,
                    sampleSize,
                    null);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // onDown returns true, so the detector claims the down event and the view keeps
            // receiving the moves that become scrolls.
            return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
        }

        @Override
        public void onDrawableVisible(BitmapManager.Request key, Drawable image, View view) {
            super.onDrawableVisible(key, image, view);
            this.lastScrollTime = SystemClock.uptimeMillis();
            // dKey is cleared, which onScroll reads as no image pending.
            this.dDefault = image;
            this.dKey = null;
            this.drawLock.unlock();
        }
    }
}
