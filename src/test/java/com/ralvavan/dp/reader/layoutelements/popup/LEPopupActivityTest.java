/*
 * Opens popups from page buttons and inspects the LEPopupActivity they start. tap shows a page,
 * makes an AveActionController the button's listener, and sends a confirmed single tap. It then
 * takes the started intent and builds the popup activity from it. One test uses the sample issue's
 * map button and closes the popup with a click on its root. The other parses a page whose button
 * shows a definition and reads the text loaded into the popup's WebView.
 */
package com.ralvavan.dp.reader.layoutelements.popup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ralvavan.dp.reader.ReaderTesting;
import com.ralvavan.dp.reader.engine.AveActionController;
import com.ralvavan.dp.reader.engine.GestureReceiver;
import com.ralvavan.dp.reader.engine.ReaderEngineUtils;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.Pages;
import com.ralvavan.dp.reader.layoutelements.SampleIssue;
import com.ralvavan.dp.reader.layoutelements.image.LEImage;
import com.ralvavan.dp.reader.model.AVEDocument;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w384dp-h512dp-port-mdpi")
public class LEPopupActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The popup the button of the page opens when tapped. */
    private static ActivityController<LEPopupActivity> tap(Activity activity, AVEDocument document, int article, String button) {
        // The page at the given article index, page index 0, laid out by Pages.show.
        LayoutContainer container = Pages.show(activity, document.getPage(activity, article, 0));
        LayoutElement<?> element = container.getChildrenCollection().get(button);
        // The controller becomes the button's listener, so the tap's showPopup action reaches it.
        ReaderEngineUtils.setElementActionListener(element, new AveActionController(activity, document));

        // The assertion requires the element to report the gesture as handled.
        assertTrue(Pages.gesture(element, GestureReceiver.GestureType.SingleTapUpConfirmed));
        // The popup opens as a separate activity; its intent is taken from the shadow's record of
        // started activities, and it must name LEPopupActivity.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(LEPopupActivity.class.getName(), intent.getComponent().getClassName());

        // The same intent builds and sets up the popup; idling the main looper lets posted work
        // finish before its views are inspected.
        ActivityController<LEPopupActivity> popup = Robolectric.buildActivity(LEPopupActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return popup;
    }

    @Test
    public void theMapButtonOpensTheMapInAPopupThatATapBesideItCloses() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The full sample issue, with the button on article index 1.
        ActivityController<LEPopupActivity> popup = tap(activity, SampleIssue.parse(activity), 1, "map-button");
        // The content view's first child is the popup root, and the root's first child is the well
        // holding the shown element.
        ViewGroup root = (ViewGroup) ((ViewGroup) popup.get().findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup well = (ViewGroup) root.getChildAt(0);
        LEImage map = (LEImage) well.getChildAt(0);
        assertEquals("map", map.getLayoutElementDescription().getID());
        // A drawable set on the image view shows the map's image was loaded.
        assertNotNull(map.getKenBurnsImageView().getDrawable());
        // The map's 0.8 x 0.8 frame of the page, fitted to the screen less its margins.
        assertTrue(well.getLayoutParams().width > 0 && well.getLayoutParams().width < Pages.WIDTH);
        assertFalse(popup.get().isFinishing());

        // A click on the root, outside the well, finishes the popup activity.
        root.performClick();
        assertTrue(popup.get().isFinishing());
    }

    @Test
    public void theDefinitionButtonOpensTheDefinitionsTextInAPopup() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // popupType 1 with a definition element whose contentText and brutContent are both "A
        // headland".
        AVEDocument document = SampleIssue.parseOnePage(activity, folder.getRoot(),
                "<image id=\"cape-button\" relativeFrame=\"0 0 0.5 0.1\" fileSource=\"images/button-read.png\" button=\"true\">"
                        + "<action name=\"showPopup\"><actionData popupType=\"1\"><definition id=\"cape\" relativeFrame=\"0 0 0.8 0.3\">"
                        + "<HTMLContentWithStyle>--afdpbodytext--</HTMLContentWithStyle><contentText>A headland</contentText>"
                        + "<brutContent>A headland</brutContent></definition></actionData></action></image>");
        ActivityController<LEPopupActivity> popup = tap(activity, document, 0, "cape-button");

        // The first WebView under the popup's decor view; the third argument is null.
        WebView text = ReaderTesting.find(popup.get().getWindow().getDecorView(), WebView.class, null);
        // The data loaded is exactly the definition's text, "A headland".
        assertEquals("A headland", shadowOf(text).getLastLoadDataWithBaseURL().data);
    }
}
