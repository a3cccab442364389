/*
 * Builds one Page or Spread from its tag and routes its children. Background, reading motion and
 * scene tags are read here, and a spread's nested pages go to a new PageParser. Every other child
 * goes to the element parser for its tag name. Which of spread, layout and parentPage was given
 * decides where the page is attached. inBackground and readingMotion record the open depth-2 tag
 * for the depth-3 tags inside it.
 */
package com.ralvavan.dp.reader.parser;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.Layout;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.ReadingMotion;
import com.ralvavan.dp.reader.model.ReadingZone;
import com.ralvavan.dp.reader.model.Spread;
import com.ralvavan.dp.reader.model.layoutelements.LESubLayoutPageDescription;
import com.ralvavan.dp.reader.parser.layoutelements.LayoutElementParser;

import java.util.Arrays;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a &lt;page&gt; or a &lt;spread&gt; (id, size "width height", and the page's properties)
 * and what it holds: its elements (each kind's tag), its background elements (in
 * &lt;background&gt;), its reading motions (&lt;readingMotion type statTag&gt; of &lt;readingZone
 * zone sceneID&gt;), and for a spread its pages (&lt;page&gt;) and scenes (&lt;scene id frame
 * elements&gt;, the frame in the spread, the ids of the elements in the scene ';'-separated).
 */
public class PageParser extends NodeHandler {

    private final ModelValues values;
    private final AVEDocument document;
    private final Layout layout;
    private final Spread spread;
    private final Page parentPage;
    private final Constants.Size defaultSize;

    private Page page;
    private boolean inBackground;
    private ReadingMotion readingMotion;

    /**
     * Give layout for a page or spread of an article, spread for a page of that spread, neither
     * for a page of a sub-layout (on parentPage, if any).
     *
     * @param defaultSize the size of a page that gives none, or null
     */
    public PageParser(ModelValues values, AVEDocument document, Layout layout, Spread spread, Page parentPage,
            Constants.Size defaultSize) {
        this.values = values;
        this.document = document;
        this.layout = layout;
        this.spread = spread;
        this.parentPage = parentPage;
        this.defaultSize = defaultSize;
    }

    public Page getPage() {
        return page;
    }

    @Override
    protected void startTag(String localName, Attributes attributes, int depth) throws SAXException {
        if (depth == 1) {
            startPage(localName, attributes);
        } else if (depth == 2 && localName.equals("background")) {
            inBackground = true;
        } else if (depth == 2 && localName.equals("readingMotion")) {
            // Added to the page at once; zones read at depth 3 are added to this same object.
            readingMotion = new ReadingMotion(attributes.getValue("type"));
            if (attributes.getValue("statTag") != null) {
                LayoutElementDescription motionDescription = new LayoutElementDescription();
                motionDescription.setStatTag(attributes.getValue("statTag"));
                readingMotion.setReadingMotionDescription(motionDescription);
            }
            page.getReadingMotions().add(readingMotion);
        } else if (depth == 3 && readingMotion != null && localName.equals("readingZone")) {
            readingMotion.addReadingZone(new ReadingZone((Constants.Rect) values.convert(attributes.getValue("zone"), Constants.Rect.class),
                    attributes.getValue("sceneID")));
        } else if (depth == 2 && localName.equals("page") && page instanceof Spread) {
            // A nested parser with the spread as owner and no layout adds the page to the spread
            // in startPage.
            delegate(new PageParser(values, document, null, (Spread) page, null, defaultSize), attributes);
        } else if (depth == 2 && localName.equals("scene") && page instanceof Spread && document != null) {
            String sceneId = attributes.getValue("id");
            document.addScene(sceneId, (Spread) page, (Constants.Rect) values.convert(attributes.getValue("frame"), Constants.Rect.class));
            if (attributes.getValue("elements") != null) {
                for (String elementId : Arrays.asList(attributes.getValue("elements").split(";"))) {
                    document.setSceneOfLayoutElement(elementId, sceneId);
                }
            }
        } else if (depth == 2 || (depth == 3 && inBackground)) {
            NodeHandler parser = LayoutElementParser.create(localName, values, page);
            if (parser == null) {
                throw new SAXException("Unknown element kind " + localName);
            }
            delegate(parser, attributes);
        } else {
            throw new SAXException("Unexpected tag " + localName + " in page " + page.getIndex());
        }
    }

    private void startPage(String localName, Attributes attributes) throws SAXException {
        String id = attributes.getValue("id");
        Constants.Size size = attributes.getValue("size") != null
                ? (Constants.Size) values.convert(attributes.getValue("size"), Constants.Size.class) : null;
        // Spreads need an article layout; a nested parser has none, so spreads never nest.
        if (localName.equals("spread") && layout != null) {
            page = new Spread(id, size);
        } else if (localName.equals("page")) {
            size = size != null ? size : defaultSize;
            if (size == null) {
                throw new SAXException("Page " + id + " has no size");
            }
            // With neither layout nor spread the page belongs to a sub-layout.
            page = layout == null && spread == null ? new LESubLayoutPageDescription(id, size) : new Page(id, size);
        } else {
            throw new SAXException("Not a page: " + localName);
        }
        // A sub-layout page is not added anywhere, but it copies its parent's reader settings and
        // article position.
        if (spread != null) {
            spread.addPage(page);
        } else if (layout != null) {
            layout.addPage(page);
        } else if (parentPage != null) {
            page.setReaderSettings(parentPage.getReaderSettings());
            page.setPosition(parentPage.getArticleIndex(), parentPage.getIndexInArticle());
        }
        // a page that gives no pageIndex has its index in the article, as its other layouts' page
        page.setPageIndex(String.valueOf(page.getIndexInArticle()));
        // id and size were used by the constructor; an unknown attribute name makes
        // ModelValues.set throw IllegalArgumentException.
        values.setAll(page, attributes, Arrays.asList("id", "size"));
    }

    @Override
    protected void endTag(String localName, String text, int depth) throws SAXException {
        // Delegated children's ends go to the child, so only background, readingMotion and scene
        // tags end here.
        if (depth == 2) {
            inBackground = false;
            readingMotion = null;
        }
    }

    @Override
    protected void childParsed(String localName, DefaultHandler handler) throws SAXException {
        // Only element results are stored; a nested page already added itself to the spread.
        if (handler instanceof ModelObjectParser) {
            LayoutElementDescription description = (LayoutElementDescription) ((ModelObjectParser) handler).getResult();
            if (inBackground) {
                page.addBackgroundElement(description);
            } else {
                page.addLayoutElement(description);
            }
        }
    }
}
