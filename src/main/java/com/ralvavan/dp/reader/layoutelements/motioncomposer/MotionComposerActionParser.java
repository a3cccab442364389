/*
 * Parses a generic action's XML into motion-composer actions as a background list-load task. The
 * XML is wrapped in a root element and parsed with DOM. Each action element becomes an action
 * object through the factory, which picks the type from the element's name attribute. Call actions
 * get their list id, and goTo actions get their pause flag and indices from actionData
 * descendants. Any parse exception is logged and yields an empty list.
 */
package com.ralvavan.dp.reader.layoutelements.motioncomposer;

import android.util.Log;

import com.ralvavan.dp.reader.layoutelements.ListLoadTask;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.actions.AveGenAction;
import com.ralvavan.dp.reader.model.actions.motioncomposer.MCActionCall;
import com.ralvavan.dp.reader.model.actions.motioncomposer.MCActionGoTo;
import com.ralvavan.dp.reader.model.actions.motioncomposer.MotionComposerAction;
import com.ralvavan.dp.reader.model.actions.motioncomposer.MotionComposerActionFactory;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class MotionComposerActionParser extends ListLoadTask<MotionComposerAction> {

    @Override
    public Object doInBackground() {
        // The background step only delegates to loadItems, which holds all the parsing.
        return loadItems();
    }

    public MotionComposerActionParser(AveGenAction data) {
        super(data);
    }

    @Override
    public List<MotionComposerAction> loadItems() {
        MotionComposerAction action = null;
        List<MotionComposerAction> gActions = new ArrayList<MotionComposerAction>();
        StringBuilder actionName = new StringBuilder();
        // Wrapping in a root makes several sibling action elements one well-formed document; for
        // example, two adjacent action elements become children of a single root.
        String xmlActions = "<root> ".concat(((AveGenAction) _data).getActionXml()).concat(" </root>");
        Element rElement = null;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

        // Each of the three exception types is logged and leaves rElement null, which leads to the
        // empty-list return below.
        try {

            DocumentBuilder db = dbf.newDocumentBuilder();
            InputSource it = new InputSource();
            it.setCharacterStream(new StringReader(xmlActions));
            Document rDocument = db.parse(it);
            rElement = rDocument.getDocumentElement();
        }
        catch (ParserConfigurationException pce) {
            Log.w("LEMotionComposerGenActionParser", "ParserConfigurationException DOM : " + pce);

        }
        catch (SAXException se) {
            Log.w("LEMotionComposerGenActionParser", "SAXException DOM : " + se);

        }
        catch (IOException ioe) {
            Log.w("LEMotionComposerGenActionParser", "IOException DOM : " + ioe);
        }
        if (rElement == null) {
            return gActions;
        }

        // If parsing failed, rElement is still null and the empty list has already been returned.
        NodeList actionNL = rElement.getElementsByTagName("action");
        for (int i = 0; i < actionNL.getLength(); i++) {
            Node node = actionNL.item(i);
            if (node.getNodeName().equalsIgnoreCase("action")) {
                // The builder is reused for every action, so it is cleared before each name is
                // appended.
                actionName.setLength(0);
                Element element = (Element) node;
                actionName.append(element.getAttribute("name"));

                // The casts below assume the factory returns an MCActionCall for callAction and an
                // MCActionGoTo for goTo.
                action = MotionComposerActionFactory.CreateAction(actionName.toString());

                if (actionName.toString().equals("callAction")) {
                    ((MCActionCall) action).setListIdToExecute(element.getAttribute("id"));
                }
                else if (actionName.toString().equals("goTo")) {
                    // Every actionData descendant writes the same fields, so the last one wins.
                    // For example, slideIndex 2 followed by slideIndex 5 leaves 5.
                    NodeList actionDataNL = element.getElementsByTagName("actionData");
                    for (int j = 0; j < actionDataNL.getLength(); j++) {
                        node = actionDataNL.item(j);
                        if (node.getNodeName().equalsIgnoreCase("actionData")) {
                            element = (Element) node;
                            ((MCActionGoTo) action).setAndPause(Constants.parseBoolean(element.getAttribute("andPause")));
                            if (element.getAttribute("sceneIndex") != null) {
                                ((MCActionGoTo) action).setSceneIndex(Constants.parseInt(element.getAttribute("sceneIndex")));
                            }
                            ((MCActionGoTo) action).setSlideIndex(Constants.parseInt(element.getAttribute("slideIndex")));
                            ((MCActionGoTo) action).setStateIndex(Constants.parseInt(element.getAttribute("stateIndex")));
                        }
                    }
                }
                // Actions with any other name are added exactly as the factory built them, with no
                // fields set here.
                gActions.add(action);
            }
        }
        // Every action built in the loop has been added. The list is empty when no action element
        // exists.
        return gActions;
    }

}
