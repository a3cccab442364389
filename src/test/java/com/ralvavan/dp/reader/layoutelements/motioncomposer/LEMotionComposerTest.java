/*
 * Builds a one-page issue in a temporary folder holding a motion composer, whose fileSource folder
 * gets an index.html, and three elements whose click actions target it. Each tap hands the
 * element's click actions to an AveActionController and waits for that tap's own effect before the
 * next tap runs. The composer's listener is a RecordedActions, so the goToWeb actions it runs are
 * collected as URLs; the page move is read from the shadow of the WebView inside the composer.
 */
package com.ralvavan.dp.reader.layoutelements.motioncomposer;

import static com.ralvavan.dp.kioskwidgets.KioskServerTestCase.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.ralvavan.dp.reader.ReaderTesting;
import com.ralvavan.dp.reader.engine.AveActionController;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.layoutelements.RecordedActions;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.Pages;
import com.ralvavan.dp.reader.layoutelements.SampleIssue;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/**
 * A motion composition's commands, sent by other elements: one runs an action list of the
 * composition, one its will-appear actions, one moves its page's animation.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w384dp-h512dp-port-mdpi")
public class LEMotionComposerTest {

    /**
     * Each test gets a fresh folder that is deleted afterwards; the composition's files and the
     * parsed issue live under it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Collects what the composer reports; the test reads the URLs of the goToWeb actions from it,
     * in the order they ran.
     */
    private final RecordedActions recorded = new RecordedActions();

    /** What a tap on the element runs, through the reader's action controller, until it is done. */
    private static void tap(AveActionController controller, LayoutContainer page, String id, Callable<Boolean> done) throws Exception {
        LayoutElement<?> element = page.getChildrenCollection().get(id);
        // Only the Click trigger's actions are passed, the same list a tap hands the controller,
        // which resolves each action's targetId among the elements it was given.
        controller.performActions(element, element.getLayoutElementDescription().getAveActions(AveActionDescription.TriggerType.Click));
        // The effect is not asserted right after performActions returns; idleUntil waits until the
        // condition holds.
        idleUntil(done);
    }

    @Test
    public void itsCommandsRunItsListsAndMoveItsPage() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File composition = folder.newFolder("composition");
        // The composer's fileSource "composition/" names this folder, so index.html has to be
        // written before the issue is parsed.
        Files.write(new File(composition, "index.html").toPath(), "<html><body>Scenes</body></html>".getBytes(StandardCharsets.UTF_8));
        // The list keyed "intro" and the will-appear list each hold one goToWeb with its own URL,
        // so the recorded order shows which list ran; "intro" sends callAction with id "intro"
        // (the list key), "appear" sends willAppear, "second" sends goTo with its four values.
        AVEDocument document = SampleIssue.parseOnePage(activity, folder.getRoot(),
                "<motionComposer id=\"scenes\" relativeFrame=\"0 0 1 0.5\" fileSource=\"composition/\">"
                + "<compositionLists key=\"intro\"><action name=\"goToWeb\"><actionData url=\"http://grupovox.example/intro\"/></action></compositionLists>"
                + "<willAppearActions><action name=\"goToWeb\"><actionData url=\"http://grupovox.example/appear\"/></action></willAppearActions></motionComposer>"
                + "<element id=\"intro\" relativeFrame=\"0 0.6 0.1 0.1\"><action name=\"callAction\" targetId=\"scenes\" id=\"intro\"/></element>"
                + "<element id=\"appear\" relativeFrame=\"0.2 0.6 0.1 0.1\"><action name=\"willAppear\" targetId=\"scenes\"/></element>"
                + "<element id=\"second\" relativeFrame=\"0.4 0.6 0.1 0.1\"><action name=\"goTo\" targetId=\"scenes\">"
                + "<actionData sceneIndex=\"2\" slideIndex=\"0\" stateIndex=\"1\" andPause=\"true\"/></action></element>");
        LayoutContainer page = Pages.show(activity, document.getPage(activity, 0, 0));
        AveActionController controller = new AveActionController(activity, document);
        // Registers the page's elements with the controller so that targetId "scenes" resolves to
        // the composer.
        controller.addElements(page.getLayoutElements());
        LEMotionComposer scenes = (LEMotionComposer) page.getChildrenCollection().get("scenes");
        // Replaces the composer's listener, so the goToWeb actions it runs are recorded rather
        // than handled.
        scenes.setOnActionListener(recorded);

        // The WebView is looked up once; its shadow keeps the last JavaScript evaluated on it.
        final ShadowWebView shownPage = shadowOf(ReaderTesting.find(scenes, WebView.class, null));
        tap(controller, page, "intro", new Callable<Boolean>() {
            public Boolean call() {
                // The count reaches 1 only once the "intro" list has run.
                return recorded.urls().size() == 1;
            }
        });
        tap(controller, page, "appear", new Callable<Boolean>() {
            public Boolean call() {
                return recorded.urls().size() == 2;
            }
        });
        // Two URLs in tap order: the intro list first, then the will-appear list.
        assertEquals("[http://grupovox.example/intro, http://grupovox.example/appear]", recorded.urls().toString());
        tap(controller, page, "second", new Callable<Boolean>() {
            public Boolean call() {
                // The four actionData values appear in document order: sceneIndex 2, slideIndex 0,
                // stateIndex 1 and andPause true give "goTo(2, 0, 1, true);".
                return "goTo(2, 0, 1, true);".equals(shownPage.getLastEvaluatedJavascript());
            }
        });
        // Repeats the wait's condition as an assertion, so a mismatch fails here with the last
        // evaluated script shown.
        assertEquals("goTo(2, 0, 1, true);", shownPage.getLastEvaluatedJavascript());
    }
}
