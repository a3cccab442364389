/*
 * Collects trigger children into the description; startChild returns false for every other child
 * tag, so none of them is read here.
 */
package com.ralvavan.dp.reader.parser.layoutelements;

import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.layoutelements.LEMultiTriggerDescription;
import com.ralvavan.dp.reader.parser.ModelValues;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Reads a &lt;multiTrigger&gt; element: its &lt;trigger name initialValue&gt; tags, in order, and
 * its triggeredAction list.
 */
public class LEMultiTriggerParser extends LayoutElementParser {

    public LEMultiTriggerParser(ModelValues values, Page page) {
        super(LEMultiTriggerDescription.class, values, page);
    }

    @Override
    protected boolean startChild(String localName, Attributes attributes) throws SAXException {
        // Each trigger is appended as its tag arrives, so the description keeps document order;
        // initialValue goes through Constants.parseBoolean, name is taken as written, and repeated
        // names are not checked.
        if (localName.equals("trigger")) {
            ((LEMultiTriggerDescription) object).addTrigger(new LEMultiTriggerDescription.Trigger(attributes.getValue("name"),
                    Constants.parseBoolean(attributes.getValue("initialValue"))));
            childHandled();
            return true;
        }
        return false;
    }
}
