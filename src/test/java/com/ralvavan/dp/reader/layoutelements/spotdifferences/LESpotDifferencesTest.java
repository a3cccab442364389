/*
 * Tests a spot-the-differences game in two ways. The first builds the game directly with two spots
 * under one item and records every action it sends through a RecordedActions listener. It replays
 * taps by finding the tap actions the game assigned to a spot id and handing the last of them back
 * to the game, together with a plain LEDefault carrying that id. The counter texts are parsed back
 * out of the action XML to follow the countdown. The second test opens the full reader on a sample
 * issue whose game holds two tall sub-layouts and checks that scrolling one scrolls the other to
 * the same offset.
 */
package com.ralvavan.dp.reader.layoutelements.spotdifferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.ralvavan.dp.reader.ReaderPrivateActivity;
import com.ralvavan.dp.reader.ReaderTesting;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.layoutelements.RecordedActions;
import com.ralvavan.dp.reader.layoutelements.LEDefault;
import com.ralvavan.dp.reader.layoutelements.sublayout.LESubLayout;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.actions.AveActionSetTapActions;
import com.ralvavan.dp.reader.model.actions.AveGenAction;
import com.ralvavan.dp.reader.model.layoutelements.LESpotDifferencesDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEWithHiddenThingsDescription.HiddenThingItem;
import com.ralvavan.dp.reader.model.layoutelements.LEWithHiddenThingsDescription.HiddenThingSpot;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Spot the differences: each spot's tap counts once, for it and its clone, until all are found. */
@RunWith(RobolectricTestRunner.class)
public class LESpotDifferencesTest {

    /**
     * counts and tap share this recorder; tap reads its two lists as parallel, with entry i of
     * targets naming the element that action i of performed was sent to.
     */
    private final RecordedActions recorded = new RecordedActions();
    private final List<AveActionDescription> performed = recorded.actions;
    private final List<String> targets = recorded.targets;
    private Activity activity;
    private LESpotDifferences game;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The texts the game sent to its counter, in order. */
    private List<String> counts() {
        List<String> counts = new ArrayList<String>();
        for (AveActionDescription action : performed) {
            // Only generic actions addressed to the id set with setDiffCountReference are counted.
            if (action instanceof AveGenAction && "counter".equals(action.getContentID())) {
                String xml = ((AveGenAction) action).getActionXml();
                // The regex keeps only the value of the text attribute; an XML string that has no
                // text attribute is added whole, because replaceAll returns it unchanged when
                // nothing matches.
                counts.add(xml.replaceAll(".*text=\"([^\"]*)\".*", "$1"));
            }
        }
        return counts;
    }

    /** Taps the spot with that id: the game gets the last of the tap actions it gave the spot. */
    private void tap(String id) throws InterruptedException {
        AveActionDescription notify = null;
        // The scan covers every recorded action and overwrites notify on each match, so the latest
        // tap-action set sent for the id wins.
        for (int i = 0; i < performed.size(); i++) {
            AveActionDescription action = performed.get(i);
            if (action instanceof AveActionSetTapActions && id.equals(targets.get(i))) {
                List<AveActionDescription> tapActions = ((AveActionSetTapActions) action).getTapActions();
                // The last tap action of the set is the one fed back to the game; if no set was
                // ever sent for the id, notify stays null and null is passed on.
                notify = tapActions.get(tapActions.size() - 1);
            }
        }
        LayoutElementDescription description = new LayoutElementDescription();
        description.setID(id);
        // The game gets the tapped spot only through the sender's description id, so a fresh
        // LEDefault with that id is enough.
        LEDefault spot = new LEDefault(activity);
        spot.setLayoutElementDescription(description);
        game.onGenAction(spot, (AveGenAction) notify);
        // Fifty rounds of a 10 ms sleep and a looper idle give work posted by the tap about half a
        // second to send its actions before the next check.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void findingEachDifferenceOnceCountsDownAndFinishes() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        LESpotDifferencesDescription description = new LESpotDifferencesDescription();
        description.setID("game");
        description.setDiffCountReference("counter");
        HiddenThingItem item = new HiddenThingItem("differences");
        description.getItems().add(item);
        // Two spots, s1 and s2, so the counter starts at 2.
        description.getHiddenThings().put(item, Arrays.asList(new HiddenThingSpot("s1"), new HiddenThingSpot("s2")));
        AveGenAction finished = new AveGenAction("finished");
        description.getFinishedActions().add(finished);
        game = new LESpotDifferences(activity);
        game.setLayoutElementDescription(description);
        game.setOnActionListener(recorded);
        // By the time start has run, the game has already sent its first counter text, 2, the
        // number of spots.
        game.preload();
        game.load();
        game.start();
        assertEquals("[2]", counts().toString());

        // a spot and its clone are one difference
        tap("s1");
        // s1-CLONE counts as the same difference as s1, so tapping both drops the count once: 2,
        // 1, not 2, 1, 0.
        tap("s1-CLONE");
        assertEquals("[2, 1]", counts().toString());
        // finished must not be sent while a difference is still to be found.
        assertTrue(!performed.contains(finished));
        // Tapping only s2's clone counts s2 as found; reaching 0 sends the finished action.
        tap("s2-CLONE");
        assertEquals("[2, 1, 0]", counts().toString());
        assertTrue(performed.contains(finished));
    }

    @Test
    public void itsPageOpensInTheReaderAndItsPicturesScrollTogether() throws Exception {
        // the sample issue, its cover holding the game: its two pictures, each a sub-layout taller than its frame
        String picture = "<subLayout id=\"game-LAYOUT%d\" relativeFrame=\"%s 0 0.5 1\" scrollDirection=\"1\" vertical=\"true\"><pages>"
                + "<page id=\"p%1$d\" size=\"384 1024\" vertical=\"true\"><image id=\"i%1$d\" relativeFrame=\"0 0 1 1\" fileSource=\"images/cliffs.png\"/>"
                + "<element id=\"%s\" relativeFrame=\"0.1 0.1 0.2 0.1\"/></page></pages></subLayout>";
        File issue = ReaderTesting.copySample(folder.getRoot(), "<spotDifferences id=\"game\" relativeFrame=\"0 0.3 1 0.5\"><item title=\"differences\"/><spot item=\"differences\" reference=\"s1\"/>"
                + "<pages><page id=\"game-page\" size=\"768 512\">" + String.format(picture, 1, "0", "s1") + String.format(picture, 2, "0.5", "s1-CLONE")
                + "</page></pages></spotDifferences>");
        ActivityController<ReaderPrivateActivity> reader = ReaderTesting.open(issue, false);
        LESubLayout pictures = (LESubLayout) reader.get().getReaderView().getCurrentLayoutContainer().getChildrenCollection().get("game");
        LayoutContainer before = ((LESubLayout) pictures.getCurrentLayoutContainer().getChildrenCollection().get("game-LAYOUT1")).getCurrentLayoutContainer();
        LayoutContainer after = ((LESubLayout) pictures.getCurrentLayoutContainer().getChildrenCollection().get("game-LAYOUT2")).getCurrentLayoutContainer();

        // Scrolls the first picture 100 px from its current origin; the second must follow to
        // within 1 px, although it is never scrolled directly.
        before.scrollToY((int) before.getBounds().origin.y - 100);
        assertEquals(before.getBounds().origin.y, after.getBounds().origin.y, 1);
        // Closes the reader so its activity does not outlive the test.
        ReaderTesting.close(reader);
    }
}
