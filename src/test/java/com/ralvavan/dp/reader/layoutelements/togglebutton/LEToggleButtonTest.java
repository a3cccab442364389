/*
 * Tests two toggle buttons that share channel 1 on a one-page issue. Each shows a 16 px wide image
 * when unselected and a 24 px one when selected, so the width of the decoded bitmap tells which
 * state a button is in. A press and then a release on the second button must select it, deselect
 * the first, and fire its go-to-article action only on the release.
 */
package com.ralvavan.dp.reader.layoutelements.togglebutton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.ralvavan.dp.reader.engine.GestureReceiver;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.layoutelements.RecordedActions;
import com.ralvavan.dp.reader.layoutelements.Pages;
import com.ralvavan.dp.reader.layoutelements.SampleIssue;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.actions.AveActionGoToArticle;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w384dp-h512dp-port-mdpi")
public class LEToggleButtonTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The width of the image the button shows, once its bitmaps are decoded. */
    private static int shownWidth(LEToggleButton button) throws InterruptedException {
        // The button's first child is read as its ImageView; its bitmap may still be decoding, so
        // the loop below waits for a drawable.
        ImageView image = (ImageView) button.getChildAt(0);
        // Up to 200 rounds of a 10 ms sleep and a looper idle, about 2 s; if no drawable arrives
        // by then, the cast below fails with a NullPointerException.
        for (int i = 0; i < 200 && image.getDrawable() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth();
    }

    @Test
    public void aTapSelectsTheButtonDeselectsTheOtherOfItsChannelAndFiresItsAction() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Two buttons of channel 1: the default image is 16 px wide, the selected one 24.
        String button = " channel=\"1\" defaultImage=\"images/button-read.png\" selectedImage=\"images/map.png\"";
        // sea starts selected through initialySelected, so it should show 24 px and land 16 px;
        // only land carries an action, a goToArticle with article id only.
        AVEDocument document = SampleIssue.parseOnePage(activity, folder.getRoot(),
                "<toggleButton id=\"sea\" relativeFrame=\"0.1 0.1 0.3 0.1\" initialySelected=\"true\"" + button + "/>"
                + "<toggleButton id=\"land\" relativeFrame=\"0.5 0.1 0.3 0.1\"" + button + ">"
                + "<action name=\"goToArticle\"><actionData articleId=\"only\" pageIndex=\"0\"/></action></toggleButton>");
        LayoutContainer container = Pages.show(activity, document.getPage(activity, 0, 0));
        LEToggleButton sea = (LEToggleButton) container.getChildrenCollection().get("sea");
        LEToggleButton land = (LEToggleButton) container.getChildrenCollection().get("land");
        assertEquals(24, shownWidth(sea));
        assertEquals(16, shownWidth(land));

        RecordedActions fired = new RecordedActions();
        land.setOnActionListener(fired);
        // Its actions run on release.
        Pages.gesture(land, GestureReceiver.GestureType.OnDown);
        // The press alone fires nothing.
        assertTrue(fired.actions.isEmpty());
        // The release must be reported as handled.
        assertTrue(Pages.gesture(land, GestureReceiver.GestureType.TouchUp));
        // The idle runs anything the release posted before the widths are read again.
        shadowOf(Looper.getMainLooper()).idle();

        // The widths have swapped: land is now selected, and sea was deselected because it shares
        // land's channel.
        assertEquals(24, shownWidth(land));
        assertEquals(16, shownWidth(sea));
        // Exactly one action: the release fired land's action once and the press fired none.
        assertEquals(1, fired.actions.size());
        assertEquals("only", ((AveActionGoToArticle) fired.actions.get(0)).getArticleID());
    }
}
