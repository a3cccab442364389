/*
 * Builds a physics light from its tag and hands each collision child to an inner CollisionParser.
 * That handler fills one PhysicsCollisionAction from the collision tag's attributes and gathers
 * the actions of its action children through AVEActionsParser. When it finishes,
 * handledChildParsed appends the collision to the description's list and maps it to those actions.
 * CollisionParser is an inner class, so it reads through the outer parser's values and page.
 */
package com.ralvavan.dp.reader.parser.layoutelements;

import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEPhysicsLightDescription;
import com.ralvavan.dp.reader.model.layoutelements.physics.PhysicsCollisionAction;
import com.ralvavan.dp.reader.parser.AVEActionsParser;
import com.ralvavan.dp.reader.parser.ModelValues;
import com.ralvavan.dp.reader.parser.NodeHandler;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a &lt;physicsLight&gt; element; each of its collisions is a &lt;collision&gt; tag (the
 * collision's properties) holding the &lt;action&gt; tags run when it happens.
 */
public class LEPhysicsLightParser extends LayoutElementParser {

    public LEPhysicsLightParser(ModelValues values, Page page) {
        super(LEPhysicsLightDescription.class, values, page);
    }

    @Override
    protected boolean startChild(String localName, Attributes attributes) throws SAXException {
        if (localName.equals("collision")) {
            childHandled();
            delegate(new CollisionParser(), attributes);
            return true;
        }
        return false;
    }

    @Override
    protected void handledChildParsed(String localName, DefaultHandler handler) throws SAXException {
        CollisionParser parser = (CollisionParser) handler;
        LEPhysicsLightDescription description = (LEPhysicsLightDescription) object;
        // The list keeps collisions in document order, and the map pairs each one with the actions
        // gathered for it, an empty list when the collision had no action tags.
        description.getCollisionList().add(parser.collision);
        description.getAction().put(parser.collision, parser.actions);
    }

    private class CollisionParser extends NodeHandler {
        private final PhysicsCollisionAction collision = new PhysicsCollisionAction();
        private final List<AveActionDescription> actions = new ArrayList<AveActionDescription>();

        @Override
        protected void startTag(String localName, Attributes attributes, int depth) throws SAXException {
            // Depth 1 is the collision tag this handler was delegated with and depth 2 its direct
            // children, where only action is accepted; any other tag reaching here fails the
            // parse.
            if (depth == 1) {
                values.setAll(collision, attributes, null);
            } else if (depth == 2 && localName.equals("action")) {
                delegate(new AVEActionsParser(values, page), attributes);
            } else {
                throw new SAXException("Unexpected tag " + localName + " in a collision");
            }
        }

        @Override
        protected void childParsed(String localName, DefaultHandler handler) throws SAXException {
            // addAll lets several action tags in one collision add up, in the order they appear.
            actions.addAll(((AVEActionsParser) handler).getAveActions());
        }
    }
}
