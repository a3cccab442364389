/*
 * Builds a drawing element's description from its tag and children. create reads four attributes
 * into the LEDrawDescription constructor and places the result on the page through prepare.
 * startChild then takes each brush and overlay child as it arrives. A brush is read entirely from
 * its attributes, so BrushParser serves as a builder and gets no SAX events here. An overlay is
 * created and added first, and a delegated ModelObjectParser then fills in its children.
 */
package com.ralvavan.dp.reader.parser.layoutelements;

import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.layoutelements.LEDrawDescription;
import com.ralvavan.dp.reader.parser.ModelObjectParser;
import com.ralvavan.dp.reader.parser.ModelValues;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a &lt;draw&gt; element: colorChannel, eraseWhenShaked, persistent and tool (BRUSH, ERASER
 * or FILL) build it; its &lt;brush&gt; (the brush's properties as attributes) and its
 * &lt;overlay id alphaTolerance&gt; tags (with the overlay's image and defaultImage) follow.
 */
public class LEDrawParser extends LayoutElementParser {

    public LEDrawParser(ModelValues values, Page page) {
        super(LEDrawDescription.class, values, page);
    }

    @Override
    protected Object create(String localName, Attributes attributes) throws SAXException {
        // With no tool attribute the raw tool value is 0; a named tool goes through Tool.valueOf
        // and is stored as that tool's getRawValue.
        String tool = take(attributes, "tool");
        return prepare(new LEDrawDescription(Constants.parseInt(take(attributes, "colorChannel")),
                Constants.parseBoolean(take(attributes, "eraseWhenShaked")), Constants.parseBoolean(take(attributes, "persistent")),
                tool != null ? LEDrawDescription.Tool.valueOf(tool).getRawValue() : 0));
    }

    @Override
    protected boolean startChild(String localName, Attributes attributes) throws SAXException {
        LEDrawDescription description = (LEDrawDescription) object;
        if (localName.equals("brush")) {
            // getResult is read at once because the constructor has already applied every
            // attribute; this parser is never delegated to, so the brush tag's content is not fed
            // to it.
            description.setBrush(new BrushParser(description, attributes, values).getResult());
            childHandled();
            return true;
        } else if (localName.equals("overlay")) {
            // The overlay is an inner instance of this description and is added before its
            // children are read, so the delegated parser fills the object already in the list; id
            // and alphaTolerance are named to that parser because the constructor has already read
            // them.
            LEDrawDescription.Overlay overlay = description.new Overlay(attributes.getValue("id"),
                    Constants.parseInt(attributes.getValue("alphaTolerance")));
            description.addOverlay(overlay);
            childHandled();
            delegate(new ModelObjectParser(overlay, values, page, "id", "alphaTolerance"), attributes);
            return true;
        }
        return false;
    }

    /**
     * Reads a &lt;brush&gt; tag of a drawing element (in the document, or in a changeBrushAction
     * action): the brush's properties are the tag's attributes; the tag holds nothing.
     */
    public static class BrushParser extends DefaultHandler {

        private final LEDrawDescription.Brush brush;

        /**
         * Reads a brush of an action; its image is relative to the document the reader has open.
         */
        public BrushParser(LEDrawDescription description, Attributes attributes) {
            this(description, attributes, ModelValues.forOpenDocument());
        }

        public BrushParser(LEDrawDescription description, Attributes attributes, ModelValues values) {
            // Brush is an inner class of LEDrawDescription, so each brush is bound to the
            // description it is built for.
            brush = description.new Brush();
            values.setAll(brush, attributes, null);
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            throw new SAXException("Unexpected tag " + localName + " in a brush");
        }

        public LEDrawDescription.Brush getResult() {
            return brush;
        }
    }
}
