/*
 * Parses one-page issues holding a multiTrigger "gate" with two triggers, sea and land, both
 * starting false, plus elements whose click actions send changeTriggerValue to it. Triggers are
 * picked by name, by index or all at once. After each tap, tap polls the gate description's
 * trigger values as a string of 1s and 0s in trigger order until they match. The gate's listener
 * is a RecordedActions, so each time the gate's triggeredAction runs its goToWeb adds one recorded
 * URL, and the count says how many times the gate acted.
 */
package com.ralvavan.dp.reader.layoutelements.multitrigger;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.ralvavan.dp.reader.engine.AveActionController;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.layoutelements.RecordedActions;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.Pages;
import com.ralvavan.dp.reader.layoutelements.SampleIssue;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEMultiTriggerDescription;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A gate of two triggers, set by name and by index from other elements, acts once both are on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w384dp-h512dp-port-mdpi")
public class LEMultiTriggerTest {

    /**
     * Format template: the first %s is the value to set, the second the suffix of the identifier's
     * typeId (WithName, WithIndex or All), the third the identifying attribute, empty for All.
     */
    private static final String CHANGE = "<action name=\"changeTriggerValue\" targetId=\"gate\"><actionData value=\"%s\">"
            + "<triggerIdentifiedBy typeId=\"local.identifyTrigger%s\" %s/></actionData></action>";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Receives the gate's triggered actions; the tests count its URLs.
     */
    private final RecordedActions recorded = new RecordedActions();

    /**
     * What a tap on the element runs, through the reader's action controller, until the gate's
     * triggers are as expected ("10": the first on).
     */
    private static void tap(AveActionController controller, LayoutContainer page, String id, String triggers) throws InterruptedException {
        LayoutElement<?> element = page.getChildrenCollection().get(id);
        controller.performActions(element, element.getLayoutElementDescription().getAveActions(AveActionDescription.TriggerType.Click));
        // Values are read from the gate's description, which holds the trigger state the actions
        // change.
        LEMultiTriggerDescription gate = (LEMultiTriggerDescription) page.getChildrenCollection().get("gate").getLayoutElementDescription();
        String values = "";
        // Up to 3000 passes 10 ms apart, about 30 s, idling the main looper each pass so queued
        // work runs, and stopping as soon as the string matches.
        for (int i = 0; i < 3000 && !values.equals(triggers); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            // Rebuilt from scratch each pass; with sea on and land off it reads "10".
            values = "";
            for (LEMultiTriggerDescription.Trigger trigger : gate.getTriggers()) {
                values += trigger.getValue() ? "1" : "0";
            }
        }
        // A mismatch here means the wait ran out, and the message shows the last values read.
        assertEquals(triggers, values);
    }

    @Test
    public void theGateActsOnceWhenAllItsTriggersAreOn() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Both triggers start false, so the gate starts at "00"; "reset" sets every trigger false
        // through the All identifier.
        AVEDocument document = SampleIssue.parseOnePage(activity, folder.getRoot(),
                "<multiTrigger id=\"gate\" relativeFrame=\"0 0 0.1 0.1\"><trigger name=\"sea\" initialValue=\"false\"/><trigger name=\"land\" initialValue=\"false\"/>"
                + "<triggeredAction><action name=\"goToWeb\"><actionData url=\"http://grupovox.example/open\"/></action></triggeredAction></multiTrigger>"
                + "<element id=\"sea\" relativeFrame=\"0.2 0 0.1 0.1\">" + String.format(CHANGE, "true", "WithName", "name=\"sea\"") + "</element>"
                + "<element id=\"land\" relativeFrame=\"0.4 0 0.1 0.1\">" + String.format(CHANGE, "true", "WithIndex", "index=\"1\"") + "</element>"
                + "<element id=\"reset\" relativeFrame=\"0.6 0 0.1 0.1\">" + String.format(CHANGE, "false", "All", "") + "</element>");
        LayoutContainer page = Pages.show(activity, document.getPage(activity, 0, 0));
        AveActionController controller = new AveActionController(activity, document);
        controller.addElements(page.getLayoutElements());
        // Set after the elements are registered, so the gate's triggered goToWeb lands in the
        // recorder.
        page.getChildrenCollection().get("gate").setOnActionListener(recorded);

        // Only sea on: the gate does not act yet.
        tap(controller, page, "sea", "10");
        assertEquals(0, recorded.urls().size());
        // Index 1 is the second trigger, land; with both on the gate acts once.
        tap(controller, page, "land", "11");
        assertEquals(1, recorded.urls().size());
        assertEquals("http://grupovox.example/open", recorded.urls().get(0));
        // Setting an already-on trigger on again leaves "11", and the gate does not act a second
        // time.
        tap(controller, page, "sea", "11");
        assertEquals(1, recorded.urls().size());
        // all off, then both on again: it acts again
        tap(controller, page, "reset", "00");
        tap(controller, page, "sea", "10");
        tap(controller, page, "land", "11");
        // After the reset and both set on again, the gate has acted twice in all.
        assertEquals(2, recorded.urls().size());
    }

    @Test
    public void oneActionSetsEachTriggerOfItsData() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // One action carries two actionData blocks, one naming sea and one giving index 1.
        AVEDocument document = SampleIssue.parseOnePage(activity, folder.getRoot(),
                "<multiTrigger id=\"gate\" relativeFrame=\"0 0 0.1 0.1\"><trigger name=\"sea\" initialValue=\"false\"/><trigger name=\"land\" initialValue=\"false\"/>"
                + "<triggeredAction><action name=\"goToWeb\"><actionData url=\"http://grupovox.example/open\"/></action></triggeredAction></multiTrigger>"
                + "<element id=\"both\" relativeFrame=\"0.2 0 0.1 0.1\"><action name=\"changeTriggerValue\" targetId=\"gate\">"
                + "<actionData value=\"true\"><triggerIdentifiedBy typeId=\"local.identifyTriggerWithName\" name=\"sea\"/></actionData>"
                + "<actionData value=\"true\"><triggerIdentifiedBy typeId=\"local.identifyTriggerWithIndex\" index=\"1\"/></actionData></action></element>");
        LayoutContainer page = Pages.show(activity, document.getPage(activity, 0, 0));
        AveActionController controller = new AveActionController(activity, document);
        controller.addElements(page.getLayoutElements());
        page.getChildrenCollection().get("gate").setOnActionListener(recorded);

        // A single tap turns both triggers on, and the gate acts exactly once.
        tap(controller, page, "both", "11");
        assertEquals(1, recorded.urls().size());
    }
}
