/*
 * Reads both hidden-thing element kinds through one parser, which is given the kind to build.
 * Items go into a list and also become keys of a map from each item to its spots. A spot is then
 * filed under the item whose title it names, so an item must come before any spot that refers to
 * it.
 */
package com.ralvavan.dp.reader.parser.layoutelements;

import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.layoutelements.LEWithHiddenThingsDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEWithHiddenThingsDescription.HiddenThingItem;
import com.ralvavan.dp.reader.model.layoutelements.LEWithHiddenThingsDescription.HiddenThingSpot;
import com.ralvavan.dp.reader.parser.ModelObjectParser;
import com.ralvavan.dp.reader.parser.ModelValues;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Reads a &lt;hideAndSeek&gt; or &lt;spotDifferences&gt; element (a sub-layout): its things to
 * find, each an &lt;item title&gt; (its image, its tapActions), and where they hide, each a
 * &lt;spot item reference&gt; (item: the thing's title; its tapActions).
 */
public class LEWithHiddenThingsParser extends LayoutElementParser {

    public LEWithHiddenThingsParser(Class<? extends LayoutElementDescription> kind, ModelValues values, Page page) {
        super(kind, values, page);
    }

    @Override
    protected boolean startChild(String localName, Attributes attributes) throws SAXException {
        LEWithHiddenThingsDescription description = (LEWithHiddenThingsDescription) object;
        if (localName.equals("item")) {
            HiddenThingItem item = new HiddenThingItem(attributes.getValue("title"));
            description.getItems().add(item);
            // The empty spot list is made here so that later spots can find this item as a key.
            description.getHiddenThings().put(item, new ArrayList<HiddenThingSpot>());
            childHandled();
            delegate(new ModelObjectParser(item, values, page, "title"), attributes);
            return true;
        } else if (localName.equals("spot")) {
            HiddenThingSpot spot = new HiddenThingSpot(attributes.getValue("reference"));
            // A new item is built from the title only for the lookup, so the match rests on
            // HiddenThingItem's equals and hashCode; for example, a spot with item "cat" fails
            // with a SAXException when no earlier item has that title.
            HiddenThingItem item = new HiddenThingItem(attributes.getValue("item"));
            if (!description.getHiddenThings().containsKey(item)) {
                throw new SAXException("No item " + item + " for spot " + spot.getReference());
            }
            description.getHiddenThings().get(item).add(spot);
            childHandled();
            delegate(new ModelObjectParser(spot, values, page, "item", "reference"), attributes);
            return true;
        }
        return false;
    }
}
