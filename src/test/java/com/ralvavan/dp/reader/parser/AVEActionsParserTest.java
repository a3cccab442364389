/*
 * Feeds hand-written XML through the SAX handlers used to read an issue and checks the model
 * objects they build. AVEActionsParser turns action elements into typed actions, nested tap
 * actions, and generic actions that keep their XML. LayoutElementParser builds element
 * descriptions with their nested parts. Both helpers share one namespace-aware SAX parse, and the
 * results are read from the handler afterwards.
 */
package com.ralvavan.dp.reader.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.actions.AveActionSendMail;
import com.ralvavan.dp.reader.model.actions.AveActionSetTapActions;
import com.ralvavan.dp.reader.model.actions.AveGenAction;
import com.ralvavan.dp.reader.model.layoutelements.LEDrawDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEHideAndSeekDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEImageDescription;
import com.ralvavan.dp.reader.model.layoutelements.LESynopsisDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEWithHiddenThingsDescription.HiddenThingItem;
import com.ralvavan.dp.reader.parser.layoutelements.LayoutElementParser;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

@RunWith(RobolectricTestRunner.class)
public class AVEActionsParserTest {

    /**
     * A new namespace-aware factory on each call; the handler collects the results, so nothing is
     * returned.
     */
    private static void parse(String xml, DefaultHandler handler) throws Exception {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.newSAXParser().parse(new InputSource(new StringReader(xml)), handler);
    }

    @Test
    public void readsTypedNestedAndGenericActions() throws Exception {
        AVEActionsParser parser = new AVEActionsParser(null);
        // Three top-level actions: a setTapActions whose actionData holds a nested mediaStop, a
        // generic callAction with a Scroll trigger and an escaped ampersand, and a sendMail with a
        // channel and two semicolon-separated recipients.
        parse("<actions>"
                + "<action name=\"setTapActions\" targetId=\"button\"><actionData numberOfExecutions=\"2\">"
                + "<action name=\"mediaStop\" groupId=\"media\"/></actionData></action>"
                + "<action name=\"callAction\" id=\"intro\" typeId=\"action.call\" targetId=\"self\" trigger=\"Scroll\">"
                + "<actionData text=\"a &amp; b\"/></action>"
                + "<action name=\"sendMail\" channel=\"3\"><actionData subject=\"Hi\" body=\"Text\" to=\"a@b.c;d@e.f\"/></action>"
                + "</actions>", parser);

        // The nested mediaStop is not counted at the top level, only inside the tap actions.
        assertEquals(3, parser.getAveActions().size());
        AveActionSetTapActions tapActions = (AveActionSetTapActions) parser.getAveActions().get(0);
        assertEquals("button", tapActions.getContentID());
        // numberOfExecutions on actionData sets the count on the enclosing setTapActions.
        assertEquals(2, tapActions.getNumberOfExecutions());
        assertEquals(1, tapActions.getTapActions().size());
        assertEquals(AveActionDescription.TYPE_MEDIA_STOP, tapActions.getTapActions().get(0).getType());
        assertEquals("media", tapActions.getTapActions().get(0).getGroupID());

        // A generic action keeps its whole XML for its target.
        AveGenAction generic = (AveGenAction) parser.getAveActions().get(1);
        assertEquals("callAction", generic.getActionName());
        assertEquals("action.call", generic.getTypeId());
        assertEquals(AveActionDescription.TriggerType.Scroll, generic.getTriggerType());
        // Reparsing the kept XML with DOM shows that it is well-formed and that the ampersand was
        // escaped again: the attribute reads back as a & b.
        Element action = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(generic.getActionXml()))).getDocumentElement();
        assertEquals("intro", action.getAttribute("id"));
        assertEquals("a & b", ((Element) action.getElementsByTagName("actionData").item(0)).getAttribute("text"));

        AveActionSendMail mail = (AveActionSendMail) parser.getAveActions().get(2);
        assertEquals(3, mail.getChannel());
        assertEquals("Hi", mail.getSubject());
        // The to attribute splits on the semicolon into two addresses.
        assertEquals(2, mail.getTo().size());
    }

    @Test
    public void readsElementKindsWithTheirParts() throws Exception {
        // Relative image paths resolve against the root given here, so brushes/round.png becomes
        // /issue/brushes/round.png.
        ModelValues values = new ModelValues("/issue");
        LayoutElementDescription draw = parseElement(values, "<draw id=\"d\" colorChannel=\"2\" tool=\"ERASER\" persistent=\"true\">"
                + "<brush size=\"12\" opacity=\"0.5\" image=\"brushes/round.png\"/><overlay id=\"o1\" alphaTolerance=\"10\" image=\"o1.png\"/></draw>");
        LEDrawDescription drawDescription = (LEDrawDescription) draw;
        // The tool attribute maps to the enum constant of the same name.
        assertEquals(LEDrawDescription.Tool.ERASER, drawDescription.getTool());
        assertEquals(2, drawDescription.getColorChannel());
        assertTrue(drawDescription.isPersistent());
        assertEquals(12, drawDescription.getBrush().getSize());
        assertEquals("/issue/brushes/round.png", drawDescription.getBrush().getImage().getAbsoluteFilePath());
        // getOverlay(0) is the first overlay child.
        assertEquals(10, drawDescription.getOverlay(0).getAlphaTolerance());

        LEHideAndSeekDescription hideAndSeek = (LEHideAndSeekDescription) parseElement(values, "<hideAndSeek id=\"h\" marker=\"m.png\">"
                + "<item title=\"Cat\" image=\"cat.png\"><tapActions><action name=\"mediaStart\"/></tapActions></item>"
                + "<spot item=\"Cat\" reference=\"s1\"/><finishedActions><action name=\"goToSummary\"/></finishedActions>"
                + "<pages><page id=\"sp\" size=\"100 200\" vertical=\"true\"><image id=\"in\"/></page></pages></hideAndSeek>");
        // Items, spots, finished actions and inner pages each come from their own child element.
        HiddenThingItem cat = hideAndSeek.getItems().get(0);
        assertEquals(1, cat.getTapActions().size());
        // getHiddenThings maps an item to its spots; the spot's item attribute names the item by
        // its title, Cat.
        assertEquals("s1", hideAndSeek.getHiddenThings().get(cat).get(0).getReference());
        assertEquals(1, hideAndSeek.getFinishedActions().size());
        // The image inside the inner page becomes a layout element of that page.
        assertEquals("in", hideAndSeek.getPages().get(0).getLayoutElements().get(0).getID());

        LEImageDescription image = (LEImageDescription) parseElement(values, "<image id=\"k\" relativeFrame=\"0.1 0.2 0.3 0.4\" "
                + "groupsIDs=\"g1;g2\" PZSizeToApply=\"2000;1000\"><kenBurnsDescription kenBurnsDuration=\"4000\" "
                + "kenBurnsFrames=\"0 0 100 100;10 10 90 90\"/><animationDescription duration=\"500\" scale=\"2;2\"/></image>");
        // relativeFrame lists origin x, origin y, width and height, so the fourth value, 0.4, is
        // the height.
        assertEquals(0.4, image.getRelativeFrame().size.height, 0);
        // groupsIDs splits on the semicolon into two ids.
        assertEquals(2, image.getGroupsIDs().size());
        // The second value of PZSizeToApply, 1000, is read back as the bottom of the result.
        assertEquals(1000, image.getPZSizeToApply().bottom);
        // kenBurnsFrames holds a start frame and an end frame separated by a semicolon; the end
        // frame, 10 10 90 90, has a right of 90.
        assertEquals(90, image.getKenBurnsDescription().getKenBurnsEndFrame().right);
        // scale 2;2 gives an x and a y scale; the y scale reads 2f.
        assertEquals(2f, image.getAnimationDescription().getScaleY(), 0);

        LESynopsisDescription synopsis = (LESynopsisDescription) parseElement(values,
                "<synopsis id=\"s\"><cells><cell title=\"One\"><actions><action name=\"goToSummary\"/></actions></cell></cells></synopsis>");
        assertEquals("One", synopsis.getCells().get(0).getTitle());
        assertEquals(1, synopsis.getCells().get(0).getActions().size());
    }

    private static LayoutElementDescription parseElement(ModelValues values, String xml) throws Exception {
        // Takes the text between the opening bracket and the first space as the element kind, such
        // as draw; the root tag must carry at least one attribute for this to work.
        String kind = xml.substring(1, xml.indexOf(' '));
        // create picks a parser by kind; the cast expects a LayoutElementParser for each kind used
        // here.
        LayoutElementParser parser = (LayoutElementParser) LayoutElementParser.create(kind, values, null);
        parse(xml, parser);
        // The description is read only after the parse has finished.
        return parser.getLayoutElementDescription();
    }
}
