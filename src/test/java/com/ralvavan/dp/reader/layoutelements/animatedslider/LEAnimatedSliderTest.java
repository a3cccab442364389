package com.ralvavan.dp.reader.layoutelements.animatedslider;

import static com.ralvavan.dp.kioskwidgets.KioskServerTestCase.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.ralvavan.dp.reader.ReaderTesting;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.engine.navigation.PageDirection;
import com.ralvavan.dp.reader.layoutelements.Pages;
import com.ralvavan.dp.reader.layoutelements.SampleIssue;
import com.ralvavan.dp.reader.model.AVEDocument;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w384dp-h512dp-port-mdpi")
public class LEAnimatedSliderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The picture the slider's first cell on screen shows. */
    private static Bitmap picture(LEAnimatedSlider slider) {
        BitmapDrawable drawable = (BitmapDrawable) ReaderTesting.find(slider, ImageView.class, null).getDrawable();
        return drawable != null ? drawable.getBitmap() : null;
    }

    @Test
    public void aCellShowsItsPictureFromTheMagazinesFolderWhenItArrives() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AVEDocument document = SampleIssue.parseOnePage(activity, folder.getRoot(),
                "<animatedSlider id=\"slider\" relativeFrame=\"0.1 0.1 0.3 0.8\"><cells><cell imagePath=\"images/map.png\" title=\"Map\"/></cells></animatedSlider>");
        LayoutContainer page = Pages.show(activity, document.getPage(activity, 0, 0));
        LEAnimatedSlider slider = (LEAnimatedSlider) page.getChildrenCollection().get("slider");
        idleUntil(() -> picture(slider) != null);
        // the 24 px map of the magazine's folder
        assertEquals(24, picture(slider).getWidth());

        // Left, then shown again: its cells, bound meanwhile, show their pictures once decoded anew.
        page.unload(PageDirection.LEFT);
        shadowOf(Looper.getMainLooper()).idle();
        page.load();
        idleUntil(() -> !picture(slider).isRecycled());
    }
}
