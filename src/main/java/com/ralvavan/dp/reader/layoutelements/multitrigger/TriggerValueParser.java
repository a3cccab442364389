/*
 * Parses a generic action's XML into a list of string maps as a background list-load task. The XML
 * is wrapped in a root element and parsed with DOM. Each actionData child of an action element
 * yields one map: its value attribute, plus every attribute of its triggerIdentifiedBy children. A
 * typical map carries the typeId, index or name and value keys that LEMultiTrigger reads. Errors
 * are logged, and the returned list is never empty.
 */
package com.ralvavan.dp.reader.layoutelements.multitrigger;

import android.util.Log;

import com.ralvavan.dp.reader.layoutelements.ListLoadTask;
import com.ralvavan.dp.reader.model.actions.AveGenAction;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class TriggerValueParser extends ListLoadTask<Map<String, String>> {

  @Override
  public Object doInBackground() {
    return loadItems();
  }

  public TriggerValueParser(AveGenAction data) {
    super(data);
  }

  @Override
  public List<Map<String, String>> loadItems() {
    List<Map<String, String>> returnList = new ArrayList<Map<String, String>>();
    // Each actionData element collects its data into its own map; this initial map stays empty.
    Map<String, String> hash = new HashMap<String, String>();
    try {
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      // The root wrapper turns several sibling action elements into one well-formed document.
      String xml = "<root> ".concat(((AveGenAction) _data).getActionXml()).concat(" </root>");
      DocumentBuilder db = dbf.newDocumentBuilder();
      InputSource is = new InputSource();
      is.setCharacterStream(new StringReader(xml));
      Document doc = db.parse(is);
      {
        Element rElement = doc.getDocumentElement();
        NodeList actionNL = rElement.getElementsByTagName("action");
        for (int i = 0; i < actionNL.getLength(); i++) {
          Node node = actionNL.item(i);
          if (node.getNodeName().equalsIgnoreCase("action")) {
            // Only direct children are examined here, so an actionData nested deeper inside an
            // action is skipped.
            NodeList childs = node.getChildNodes();
            for (int j = 0; j < childs.getLength(); j++) {
              Node child = childs.item(j);
              if (child.getNodeName().equalsIgnoreCase("actionData")) {
                NodeList grandChilds = child.getChildNodes();
                Element callingNode = (Element) child;
                hash = new HashMap<String, String>();
                // The map is added before it is filled, so an exception partway through leaves a
                // partially filled map in the list.
                returnList.add(hash);
                hash.put("value", callingNode.getAttribute("value"));
                for (int k = 0; k < grandChilds.getLength(); k++) {
                  Node grandChild = grandChilds.item(k);
                  if (grandChild.getNodeName().equalsIgnoreCase("triggerIdentifiedBy")) {
                    Element attributeNode = (Element) grandChild;
                    NamedNodeMap map = attributeNode.getAttributes();
                    int l = map.getLength();
                    for (int m = 0; m < l; m++) {
                      Attr attr = (Attr) map.item(m);
                      // A triggerIdentifiedBy attribute named value overwrites the actionData
                      // value. When several triggerIdentifiedBy elements share an attribute name,
                      // the later one wins.
                      hash.put(attr.getNodeName(), attr.getNodeValue());
                    }
                  }
                }
              }
            }
          }
        }
      }
    }
    catch (Exception e) {
      // Any failure, including malformed XML, ends the parse here, and the maps collected so far
      // are kept.
      Log.e("LETriggerGenActionParser", "Error when generic action parsed.");
      e.printStackTrace();
    }
    // The list holds one map per actionData element, or a single empty map when nothing matched.
    if (returnList.isEmpty()) {
      returnList.add(hash);
    }
    return returnList;
  }
}
