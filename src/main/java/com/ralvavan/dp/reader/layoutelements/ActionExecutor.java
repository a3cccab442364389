/*
 * Turns the XML of a generic action into a list of parameter maps in the background, as a
 * ListLoadTask over the action. The base task holds the action as _data. loadItems parses a copy
 * of the XML wrapped in one root element and collects every actionData element in document order.
 * It never throws: it logs any failure and returns what it has built so far, which is usually
 * nothing.
 */
package com.ralvavan.dp.reader.layoutelements;

import android.util.Log;

import com.ralvavan.dp.reader.model.actions.AveGenAction;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads the parameters of a generic action off the main thread: one map per
 * <code>&lt;actionData&gt;</code> of its XML, from attribute name to value (for example
 * <code>&lt;action name="start"&gt;&lt;actionData duration="1.5" loop="true"/&gt;&lt;/action&gt;</code>
 * gives [{duration=1.5, loop=true}]). A missing or broken XML gives an empty list.
 */
public class ActionExecutor extends ListLoadTask<Map<String, String>> {

    /**
     * The action is stored by ListLoadTask as _data, and loadItems casts it back, so only an
     * AveGenAction may be passed.
     */
    public ActionExecutor(AveGenAction action) {
        super(action);
    }

    @Override
    public List<Map<String, String>> loadItems() {
        // Returned in every case, so callers always get a list and never null.
        List<Map<String, String>> result = new ArrayList<Map<String, String>>();
        String xml = ((AveGenAction) _data).getActionXml();
        // There is nothing to parse, so the parser is skipped and the list stays empty.
        if (xml == null) {
            return result;
        }
        try {
            // The XML may hold several sibling actions, so it is wrapped in one root.
            InputSource source = new InputSource(new StringReader("<root>" + xml + "</root>"));
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(source);
            // getElementsByTagName searches every depth under the root, so actionData elements
            // nested inside action elements are found in document order.
            NodeList dataNodes = document.getDocumentElement().getElementsByTagName("actionData");
            for (int i = 0; i < dataNodes.getLength(); i++) {
                NamedNodeMap attributes = ((Element) dataNodes.item(i)).getAttributes();
                // A HashMap keeps no attribute order. Well-formed XML cannot repeat an attribute,
                // so no value is lost.
                Map<String, String> parameters = new HashMap<String, String>();
                for (int j = 0; j < attributes.getLength(); j++) {
                    Node attribute = attributes.item(j);
                    parameters.put(attribute.getNodeName(), attribute.getNodeValue());
                }
                result.add(parameters);
            }
        } catch (Exception e) {
            // A parse error is thrown before any map is added, so the result is empty. The caller
            // cannot tell this apart from XML that has no actionData.
            Log.e("ActionExecutor", "Error when generic action parsed.", e);
        }
        return result;
    }
}
