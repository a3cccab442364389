/*
 * Adds start-position handling to the generic element parser: a startPosition child becomes a
 * MapPosition, and startChild returns false for any other child tag.
 */
package com.ralvavan.dp.reader.parser.layoutelements;

import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.layoutelements.map.LEMapDescription;
import com.ralvavan.dp.reader.parser.ModelValues;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Reads a &lt;map&gt; element; its start is a &lt;startPosition latLng zoom&gt; tag (latLng
 * "latitude longitude").
 */
public class LEMapParser extends LayoutElementParser {

    public LEMapParser(ModelValues values, Page page) {
        super(LEMapDescription.class, values, page);
    }

    @Override
    protected boolean startChild(String localName, Attributes attributes) throws SAXException {
        // latLng goes through ModelValues.convert and zoom through Float.parseFloat, so
        // zoom="12.5" gives 12.5f, a missing zoom throws NullPointerException and a non-numeric
        // one NumberFormatException.
        if (localName.equals("startPosition")) {
            ((LEMapDescription) object).setStartPosition(new LEMapDescription.MapPosition(
                    (LEMapDescription.LatLng) values.convert(attributes.getValue("latLng"), LEMapDescription.LatLng.class),
                    Float.parseFloat(attributes.getValue("zoom"))));
            childHandled();
            return true;
        }
        return false;
    }
}
