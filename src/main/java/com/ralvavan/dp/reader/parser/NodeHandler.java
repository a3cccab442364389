/*
 * Routes SAX events either to this handler's own startTag and endTag, numbered by depth, or to the
 * one nested handler that delegate installed. While a child is set, every start, end and
 * characters event goes to it, and childDepth counts its open tags. When its first tag closes,
 * child is cleared and childParsed receives it.
 */
package com.ralvavan.dp.reader.parser;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A SAX handler for one element of a document and what it holds. It can hand a child element,
 * whole (its start and end tags included), to another handler, and gets that handler back when
 * the child ends. Tags are told apart by their local name, so the SAX parser must be
 * namespace-aware.
 */
public abstract class NodeHandler extends DefaultHandler {

    /**
     * Null when events are this handler's own; childDepth is 1 for the child's first tag.
     */
    private DefaultHandler child;
    private int childDepth;
    private int depth;
    private final StringBuilder text = new StringBuilder();
    /**
     * Names of the start tag being read, kept so delegate can replay it to the new handler.
     */
    private String uri;
    private String localName;
    private String qName;

    /**
     * Called for each start tag this handler reads itself.
     *
     * @param depth 1 for this handler's own element, 2 for its children …
     */
    protected abstract void startTag(String localName, Attributes attributes, int depth) throws SAXException;

    /**
     * Called for each end tag this handler reads itself, with the text read since the last tag.
     */
    protected void endTag(String localName, String text, int depth) throws SAXException {
    }

    /**
     * Called when a child element handed to another handler has ended.
     */
    protected void childParsed(String localName, DefaultHandler handler) throws SAXException {
    }

    /**
     * Hands the element whose start tag is being read, whole, to the given handler.
     */
    protected void delegate(DefaultHandler handler, Attributes attributes) throws SAXException {
        // startElement already counted this tag; undoing that keeps depth right, since its end tag
        // goes to the child.
        depth--;
        child = handler;
        childDepth = 1;
        handler.startElement(uri, localName, qName, attributes);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        if (child != null) {
            childDepth++;
            child.startElement(uri, localName, qName, attributes);
            return;
        }
        this.uri = uri;
        this.localName = localName;
        this.qName = qName;
        depth++;
        text.setLength(0);
        startTag(localName, attributes, depth);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (child != null) {
            child.endElement(uri, localName, qName);
            if (--childDepth == 0) {
                DefaultHandler done = child;
                // Cleared before childParsed so later events, including ones the callback causes,
                // come back here.
                child = null;
                childParsed(localName, done);
            }
            return;
        }
        // endTag sees the closing tag's depth before the decrement, and text is reset so an outer
        // end tag sees only text after its last child.
        endTag(localName, text.toString(), depth);
        depth--;
        text.setLength(0);
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        if (child != null) {
            child.characters(ch, start, length);
        } else {
            text.append(ch, start, length);
        }
    }
}
