/*
 * Checks the comparator's thumbnail gallery end to end. BitmapWrapper objects load PNG files
 * written to a temporary folder and report to a BitmapSpinnerAdapter, whose items then fill a
 * GalleryAbsSpinnerNoInteraction. The gallery ignores real touch events and takes synthetic ones
 * through simulateTouchEvent. A listener log records the order of the selection changes and the
 * final validation.
 */
package com.ralvavan.dp.reader.layoutelements.imagecomparator;

import static com.ralvavan.dp.kioskwidgets.KioskServerTestCase.idleUntil;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;

import com.ralvavan.utils.media.BitmapWrapper;
import com.ralvavan.utils.widgets.galleryview.GalleryAbsSpinner;
import com.ralvavan.utils.widgets.galleryview.GalleryAbsSpinnerNoInteraction;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/** The comparator's thumbnail gallery: thumbnails loaded from files, picked by dragging. */
@RunWith(RobolectricTestRunner.class)
public class BitmapSpinnerAdapterGalleryTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Each event is placed at y 50, the vertical middle of the gallery once it is laid out 100 px
     * high, and recycled after delivery because MotionEvent objects are pooled.
     */
    private static void touch(GalleryAbsSpinnerNoInteraction gallery, int action, long time, float x) {
        MotionEvent event = MotionEvent.obtain(0, time, action, x, 50, 0);
        gallery.simulateTouchEvent(event);
        event.recycle();
    }

    @Test
    public void loadedThumbnailsFillTheGalleryAndADragSelectsTheCentredOne() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        BitmapSpinnerAdapter adapter = new BitmapSpinnerAdapter(context);
        GalleryAbsSpinnerNoInteraction gallery = new GalleryAbsSpinnerNoInteraction(context);
        // The selected item is the one at the centre, and it is validated without a separate
        // confirmation step.
        gallery.setCenterItemSelected(true);
        gallery.setWaitForConfirmation(false);
        gallery.setAdapter(adapter);
        final List<String> heard = new ArrayList<String>();
        gallery.addItemSelectedListener(new GalleryAbsSpinner.OnItemSelectedChangeListener() {
            public void onItemSelectedChange(int position) {
                heard.add("change " + position);
            }

            // Selection changes made during layout are not logged, so only the changes driven by
            // the drag appear.
            public void onItemSelectedChangeInLayout(int position) {
            }

            public void onItemValidated(int position) {
                heard.add("valid " + position);
            }
        });

        // five 100 px thumbnails, each shown once its wrapper has loaded it
        for (int i = 0; i < 5; i++) {
            File file = new File(folder.getRoot(), "thumb" + i + ".png");
            ImageIO.write(new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB), "png", file);
            // The adapter is the wrapper's listener. Loading completes later, hence the wait
            // below.
            new BitmapWrapper(context, file.getAbsolutePath(), adapter).load();
        }
        // idleUntil keeps running the looper until all five thumbnails have become child views.
        idleUntil(() -> gallery.getChildCount() >= 5);
        assertEquals(5, adapter.getCount());
        assertEquals(5, gallery.getChildCount());

        // At 300 x 100 px, three 100 px thumbnails fit side by side, and the first is selected at
        // the start.
        gallery.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY));
        gallery.layout(0, 0, 300, 100);
        assertEquals(0, gallery.getSelectedItemPosition());

        // real touches are ignored; a slow drag of two thumbnails to the left moves the selection
        assertEquals(false, gallery.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 50, 0)));
        // Drags from x 250 to 50 with steps a second apart: 200 px, two thumbnail widths, so the
        // selection passes through 1 and lands on 2.
        touch(gallery, MotionEvent.ACTION_DOWN, 0, 250);
        touch(gallery, MotionEvent.ACTION_MOVE, 1000, 150);
        touch(gallery, MotionEvent.ACTION_MOVE, 2000, 50);
        touch(gallery, MotionEvent.ACTION_UP, 3000, 50);

        assertEquals(2, gallery.getSelectedItemPosition());
        // Each thumbnail crossed reports a change, and only the final one is validated.
        assertEquals("[change 1, change 2, valid 2]", heard.toString());
        View selected = gallery.getSelectedView();
        // The selected thumbnail ends up centred: its middle is at 150, half of the 300 px width.
        assertEquals(150, (selected.getLeft() + selected.getRight()) / 2);
    }
}
