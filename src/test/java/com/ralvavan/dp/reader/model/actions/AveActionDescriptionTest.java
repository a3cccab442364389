/*
 * Pins the integer code each action class reports through getType. It also checks that a copied
 * action keeps its target, group, channel, trigger and XML, and that an element returns the
 * actions it holds grouped by trigger. Any change to a class's code shows up in the first test.
 */
package com.ralvavan.dp.reader.model.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralvavan.dp.reader.model.FileSource;
import com.ralvavan.dp.reader.model.actions.draw.AveActionSimpleDraw;
import com.ralvavan.dp.reader.model.layoutelements.LEFrameDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEImageDescription;

import org.junit.Test;

public class AveActionDescriptionTest {

    @Test
    public void eachActionCarriesTheCodeItIsDispatchedOn() {
        // Codes are fixed per class, whatever arguments the constructor receives.
        assertEquals(800, new AveActionGoToWeb("http://example.com", true).getType());
        assertEquals(801, new AveActionGoToArticle().getType());
        assertEquals(802, new AveActionChangeContentIndex().getType());
        assertEquals(804, new AveActionHideElement(2, 300, true).getType());
        assertEquals(805, new AveActionShowPopup(new LEImageDescription(), 0).getType());
        assertEquals(809, new AveActionSimpleDraw(null, null).getType());
        assertEquals(810, new AveActionReadModalAVE(new FileSource()).getType());
        assertEquals(812, new AveActionStartGame("<game/>").getType());
        assertEquals(816, new AveActionQuit(false).getType());
        assertEquals(817, new AveActionSendMail("subject", "body").getType());
        assertEquals(820, new AveActionGoToAnchor("summary").getType());
        assertEquals(821, new AveActionBroadcastNotification("name", "parameter").getType());
        assertEquals(825, new AveActionStartGallery(1, 0).getType());
        assertEquals(832, new AveActionPhotoCapture().getType());
        assertEquals(834, new AveActionGoToLocation(0, "1/0/0").getType());
        // The generic action and several others report negative codes, so code checks cannot
        // assume positive values.
        assertEquals(-1, new AveGenAction("setText").getType());
        assertEquals(-20, new AveActionMediaGoTo().getType());
        assertEquals(-21, new AveActionGoToMarker().getType());
        assertEquals(-22, new AveActionMapGoToLocation().getType());
        assertEquals(-26, new AveActionSetTapActions().getType());
        assertEquals(-27, new AveActionSetImageFileSource().getType());
        assertEquals(-28, new AveActionBindSubLayout().getType());
        // A plain description reports the code passed to its constructor; TYPE_MEDIA_START equals
        // 814.
        assertEquals(814, new AveActionDescription(AveActionDescription.TYPE_MEDIA_START).getType());
    }

    @Test
    public void keepsItsTargetsAndTrigger() {
        AveGenAction action = new AveGenAction("setText");
        // A new action's channel is -1 until setChannel is called.
        assertEquals(-1, action.getChannel());
        action.setContentId("self");
        action.setGroupID("scores");
        action.setChannel(3);
        action.setTriggerType(AveActionDescription.TriggerType.FinishedMedia);

        // A copy, made for each target of a quiz, keeps the targets and the parameters.
        action.setActionXml("<action name=\"setText\"/>");
        AveGenAction copy = new AveGenAction(action);
        assertEquals("self", copy.getContentID());
        assertEquals("scores", copy.getGroupID());
        assertEquals(3, copy.getChannel());
        // The XML string comes back from the copy unchanged.
        assertEquals("<action name=\"setText\"/>", copy.getActionXml());

        // An element runs the actions of the trigger they were given.
        LEFrameDescription frame = new LEFrameDescription();
        frame.addAveAction(copy);
        // This action gets no trigger, yet it is found under Click, so Click is the trigger used
        // when none is set.
        frame.addAveAction(new AveActionGoToAnchor("summary"));
        assertEquals(1, frame.getAveActions(AveActionDescription.TriggerType.FinishedMedia).size());
        assertEquals(820, frame.getAveActions(AveActionDescription.TriggerType.Click).get(0).getType());
        // A trigger with no actions gives an empty list, not null.
        assertTrue(frame.getAveActions(AveActionDescription.TriggerType.Scroll).isEmpty());
        // getAllAveActions returns both actions whatever their trigger.
        assertEquals(2, frame.getAllAveActions().size());
    }
}
