/*
 * Builds an image comparator with two before and two after images, each a blank PNG whose width
 * identifies it. The element is laid out in a 400 px container and run through preload, load and
 * start. Once its status reports Loaded, the test moves the divider through the element's touch
 * handler and reads the result off the drawable levels of the two image views. It then opens the
 * selector galleries and drags each one, checking that each changes only its own side.
 */
package com.ralvavan.dp.reader.layoutelements.imagecomparator;

import static com.ralvavan.dp.kioskwidgets.KioskServerTestCase.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ralvavan.dp.reader.engine.GestureReceiver.GestureType;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.FileSource;
import com.ralvavan.dp.reader.model.Status;
import com.ralvavan.dp.reader.model.layoutelements.LEImageComparatorDescription;
import com.ralvavan.utils.widgets.galleryview.GalleryAbsSpinnerNoInteraction;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Collections;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

/** The before/after comparator: a drag moves its divider, its galleries switch its two images. */
@RunWith(RobolectricTestRunner.class)
public class LEImageComparatorTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The height is half the width. Only the width matters, since width() reads it later to tell
     * the images apart.
     */
    private LEImageComparatorDescription.Image image(String name, int width) throws Exception {
        File file = new File(folder.getRoot(), name + ".png");
        ImageIO.write(new BufferedImage(width, width / 2, BufferedImage.TYPE_INT_RGB), "png", file);
        FileSource source = new FileSource();
        source.setAbsoluteFilePath(file.getAbsolutePath());
        LEImageComparatorDescription.Image image = new LEImageComparatorDescription.Image();
        image.setImage(source);
        return image;
    }

    private static void drag(GalleryAbsSpinnerNoInteraction gallery, float from, float to) {
        // Four events a second apart: down at the start, a move to the midpoint, a move to the
        // end, and release there. For 150 to 50 the x values are 150, 100, 50, 50.
        int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
        float[] xs = { from, (from + to) / 2, to, to };
        for (int i = 0; i < 4; i++) {
            MotionEvent event = MotionEvent.obtain(0, i * 1000, actions[i], xs[i], 10, 0);
            gallery.simulateTouchEvent(event);
            event.recycle();
        }
    }

    private static int width(ImageView view) {
        // Returns zero while no drawable is set, so the waits below simply keep polling.
        return view.getDrawable() == null ? 0 : view.getDrawable().getIntrinsicWidth();
    }

    @Test
    public void aDragMovesTheDividerAndEachGallerySwitchesItsOwnImage() throws Exception {
        LEImageComparatorDescription description = new LEImageComparatorDescription();
        description.setID("comparator");
        description.getBeforeImages().add(image("before0", 200));
        description.getBeforeImages().add(image("before1", 120));
        description.getAfterImages().add(image("after0", 200));
        description.getAfterImages().add(image("after1", 80));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final LEImageComparator element = new LEImageComparator(activity);
        element.setLayoutElementDescription(description);
        // The element takes the full 400 px width, which is the figure the divider movement is
        // measured against.
        element.setBounds(new Constants.Rect(0, 0, 400, 200));
        LayoutContainer container = new LayoutContainer(activity) {
            {
                setLayoutElements(Collections.<LayoutElement<?>>singletonList(element));
            }
        };
        container.setParentBounds(new Constants.Rect(0, 0, 400, 400));
        activity.setContentView(container, new ViewGroup.LayoutParams(400, 400));
        element.preload();
        element.load();
        element.start();
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return element.getLayoutElementDescription().getStatus().getState() == Status.LoadState.Loaded;
            }
        });
        // Child order is fixed: the after view comes first, and the before view is drawn over it.
        final ImageView afterView = (ImageView) element.getChildAt(0);
        final ImageView beforeView = (ImageView) element.getChildAt(1);
        // Drawable levels run from 0 to 10000, so 5000 puts the divider in the middle.
        assertEquals(5000, beforeView.getDrawable().getLevel());

        // dragging 100 px to the right on a 400 px element moves the divider by a quarter
        ImageComparatorTouchHandler touch = (ImageComparatorTouchHandler) element.getEventWellListener();
        assertTrue(touch.beginGesture(GestureType.ScrollHorizontal, null, new Constants.Point(200, 50)));
        // The distance is passed as -100 while the finger goes from x 200 to 300. 100 / 400 is a
        // quarter of the range, 2500 levels, so 5000 becomes 7500 on both views.
        touch.scrollHorizontal(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 300, 50, 0), -100);
        assertEquals(7500, beforeView.getDrawable().getLevel());
        assertEquals(7500, afterView.getDrawable().getLevel());

        // the before gallery picks the second before image, the after gallery the second after one
        element.showSelectors();
        // Lets the galleries opened by showSelectors be added and laid out before they are
        // dragged.
        shadowOf(Looper.getMainLooper()).idle();
        // A 100 px drag to the left selects the second thumbnail. The new image arrives
        // asynchronously, hence the wait for width 120.
        drag(element.getBeforeGallery(), 150, 50);
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return width(beforeView) == 120;
            }
        });
        // The after image is still the first one, 200 px wide.
        assertEquals(200, width(afterView));
        drag(element.getAfterGallery(), 150, 50);
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return width(afterView) == 80;
            }
        });
        // The before side keeps the image its own gallery picked.
        assertEquals(120, width(beforeView));
        element.unload();
    }
}
