/*
 * Drives a hide-and-seek element through a whole game without real views or touches. A
 * RecordedActions listener captures every action the game emits, together with its target ID.
 * Helpers read those captures back to find the last text sent to the title and the counter, and
 * the last tap actions armed on each spot. A tap is simulated by handing the spot's first tap
 * action back to the game's onGenAction and then draining the main looper. The listener must be
 * set before preload, load and start, so that the actions sent while the game starts are captured
 * too.
 */
package com.ralvavan.dp.reader.layoutelements.hideandseek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.ralvavan.dp.reader.layoutelements.RecordedActions;
import com.ralvavan.dp.reader.layoutelements.LEDefault;
import com.ralvavan.dp.reader.model.FileSource;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.actions.AveActionSetImageFileSource;
import com.ralvavan.dp.reader.model.actions.AveActionSetTapActions;
import com.ralvavan.dp.reader.model.actions.AveGenAction;
import com.ralvavan.dp.reader.model.layoutelements.LEHideAndSeekDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEWithHiddenThingsDescription.HiddenThingItem;
import com.ralvavan.dp.reader.model.layoutelements.LEWithHiddenThingsDescription.HiddenThingSpot;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Hide and seek: the things are sought in order, each tapped spot is revealed with the marker. */
@RunWith(RobolectricTestRunner.class)
public class LEHideAndSeekTest {

    /**
     * Shared sink for the game's output. The two fields below alias its lists, which are read side
     * by side so that index i gives an action and the ID it was sent to.
     */
    private final RecordedActions recorded = new RecordedActions();
    private final List<AveActionDescription> performed = recorded.actions;
    private final List<String> targets = recorded.targets;
    private Activity activity;
    private LEHideAndSeek game;

    /** The last texts sent to the element, from the setText actions' XML. */
    private String lastText(String target) {
        // Stays null when the target never got a text; otherwise each later match overwrites it,
        // so the last one wins.
        String text = null;
        for (int i = 0; i < performed.size(); i++) {
            if (performed.get(i) instanceof AveGenAction && target.equals(targets.get(i))) {
                // The pattern pulls the value of the text attribute out of the action's XML; a
                // counter update, for example, yields 1 / 2.
                text = ((AveGenAction) performed.get(i)).getActionXml().replaceAll(".*text=\"([^\"]*)\".*", "$1");
            }
        }
        return text;
    }

    /** The tap actions the spot was last armed with. */
    private List<AveActionDescription> tapActions(String spot) {
        // Null means the spot was never armed; an empty list means it was armed with no actions,
        // as the crab's pool is while the shell is sought.
        List<AveActionDescription> tapActions = null;
        for (int i = 0; i < performed.size(); i++) {
            if (performed.get(i) instanceof AveActionSetTapActions && spot.equals(targets.get(i))) {
                tapActions = new ArrayList<AveActionDescription>(((AveActionSetTapActions) performed.get(i)).getTapActions());
            }
        }
        return tapActions;
    }

    /** A tap on the spot runs its tap actions: the first tells the game, the last reveals the spot. */
    private void tap(String id) throws InterruptedException {
        List<AveActionDescription> actions = tapActions(id);
        // Before tapping, checks that the armed list ends with the reveal: an image change on the
        // spot itself to the marker file.
        AveActionSetImageFileSource reveal = (AveActionSetImageFileSource) actions.get(actions.size() - 1);
        assertEquals(id, reveal.getContentID());
        assertEquals("images/marker.png", reveal.getFileSource().getAbsoluteFilePath());
        // The game learns which spot was hit from the sender's description ID, so a bare element
        // carrying only that ID is enough.
        LayoutElementDescription description = new LayoutElementDescription();
        description.setID(id);
        LEDefault spot = new LEDefault(activity);
        spot.setLayoutElementDescription(description);
        game.onGenAction(spot, (AveGenAction) actions.get(0));
        // Waits about half a second of real time, draining the main looper after each 10 ms pause,
        // so anything the game posts there runs before the next assertion.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static FileSource file(String path) {
        FileSource file = new FileSource();
        file.setAbsoluteFilePath(path);
        return file;
    }

    @Test
    public void eachThingsSpotsAreRevealedAsTheyAreFoundThenTheNextThingIsSought() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        LEHideAndSeekDescription description = new LEHideAndSeekDescription();
        description.setID("game");
        description.setSpotCountReference("counter");
        description.setSpotTitleReference("title");
        description.setModelReference("model");
        description.setMarker(file("images/marker.png"));
        HiddenThingItem shell = new HiddenThingItem("shell");
        shell.setImage(file("images/shell.png"));
        HiddenThingItem crab = new HiddenThingItem("crab");
        // Items are sought in this list's order. The map gives each item its spots: two for the
        // shell, one for the crab.
        description.getItems().addAll(Arrays.asList(shell, crab));
        description.getHiddenThings().put(shell, Arrays.asList(new HiddenThingSpot("rock"), new HiddenThingSpot("sand")));
        description.getHiddenThings().put(crab, Arrays.asList(new HiddenThingSpot("pool")));
        AveGenAction finished = new AveGenAction("finished");
        description.getFinishedActions().add(finished);
        game = new LEHideAndSeek(activity);
        game.setLayoutElementDescription(description);
        // Set before preload so the texts and armings sent during start-up are recorded.
        game.setOnActionListener(recorded);
        game.preload();
        game.load();
        game.start();

        // The shell is sought first: its picture and name are shown, its spots armed, the crab's not.
        assertEquals("shell", lastText("title"));
        // The counter reads found / total for the current item: none of the shell's two spots
        // found yet.
        assertEquals("0 / 2", lastText("counter"));
        assertTrue(tapActions("pool").isEmpty());
        tap("rock");
        assertEquals("1 / 2", lastText("counter"));
        tap("sand");
        // Finding the shell's second spot moves straight on to the crab and resets the counter to
        // its single spot.
        assertEquals("crab", lastText("title"));
        assertEquals("0 / 1", lastText("counter"));
        // The finished actions run only after the last spot of the last item is found, here the
        // pool.
        assertFalse(performed.contains(finished));
        tap("pool");
        assertTrue(performed.contains(finished));
    }
}
