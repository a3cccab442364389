/*
 * Turns a generic action's XML fragment into one string key for the action concentrator. The
 * fragment is wrapped in a root element and parsed with DOM. The last "action" element found gives
 * either its name attribute or, if it has an actionData/actionId child, that id's text. loadItems
 * does the work and doInBackground simply returns its list, which carries that one string, empty
 * when nothing was found or parsing threw.
 */
package com.ralvavan.dp.reader.layoutelements.actionconcentrator;

import android.util.Log;

import com.ralvavan.dp.reader.layoutelements.ListLoadTask;
import com.ralvavan.dp.reader.model.actions.AveGenAction;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ActionConcentratorParser extends ListLoadTask
{

    public ActionConcentratorParser(AveGenAction data)
    {
        super(data);
    }

    @Override
    public List<String> loadItems() {

        List<String> result = new ArrayList<String>();

        // Parse the action XML.
        AveGenAction data = (AveGenAction) this._data;
        String strXml = data.getActionXml();
        // Wrapping lets a fragment with several sibling elements parse as one well-formed
        // document; for example, two sibling action elements become children of a single root.
        strXml = "<root> ".concat(strXml);
        strXml = strXml.concat(" </root>");
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setExpandEntityReferences(false);
        // The builder lives outside the try, so whatever was collected before an exception still
        // reaches the result list.
        StringBuilder builder = new StringBuilder();
        try
        {
            DocumentBuilder docBuilder = factory.newDocumentBuilder();
            InputSource source = new InputSource();
            source.setCharacterStream(new StringReader(
                    strXml));

            Document doc = docBuilder.parse(source);
            // getElementsByTagName walks all descendants in document order, so action elements
            // nested at any depth are visited.
            NodeList nodeList = doc.getDocumentElement().getElementsByTagName("action");

            for (int i = 0; i < nodeList.getLength(); i++) {
                Node node = nodeList.item(i);

                if (node.getNodeName().equalsIgnoreCase("action"))
                {

                    // Clearing at each action means only the last action element's value survives
                    // the loop.
                    builder.setLength(0);
                    builder.append(((Element) node).getAttribute("name")); // action name

                    NodeList childNodeList = node.getChildNodes();
                    for (int j = 0; j < childNodeList.getLength(); j++) {
                        Node childNode = childNodeList.item(j);

                        // Child names are compared case-insensitively, so "ActionData" and
                        // "actionid" also match.
                        if (childNode.getNodeName().equalsIgnoreCase("actionData"))
                        {

                            NodeList dataNodeList = childNode.getChildNodes();
                            for (int k = 0; k < dataNodeList.getLength(); k++) {
                                Node dataNode = dataNodeList.item(k);

                                if (dataNode.getNodeName().equalsIgnoreCase("actionId"))
                                {
                                    // Example: an action named "open" whose actionData holds an
                                    // actionId of "42" yields "42"; without the actionId it yields
                                    // "open".
                                    builder.setLength(0);
                                    builder.append(dataNode.getFirstChild().getNodeValue()); // the action id replaces the action name
                                }
                            }
                        }
                    }
                }
            }


        }
        catch (Exception e)
        {
            Log.e("LEActionConcentratorGenActionParser", "Error when generic action parsed.");
            e.printStackTrace();
        }

        // The string is added after the try/catch, so a parse error still yields a one-item list,
        // empty if nothing was collected.
        result.add(builder.toString());
        return result;
    }

    @Override
    public Object doInBackground() {
        // The loadItems list is returned unchanged as the background result.
        return loadItems();
    }
}
