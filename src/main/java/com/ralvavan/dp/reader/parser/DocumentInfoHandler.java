/*
 * Builds an AVEDocument from SAX events by tag depth: depth 1 must be document, depth 2 opens a
 * part through startPart, and deeper tags are accepted only while their part's field is set. Those
 * fields are set when the part or tag starts and cleared by endTag, so a tag placed under the
 * wrong part ends the parse with an unexpected-tag exception. Pages of a layout and the gallery
 * are handed to child parsers through delegate. Attributes read through take() are recorded in
 * handled, which goes to values.setAll along with the same attributes.
 */
package com.ralvavan.dp.reader.parser;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Anchor;
import com.ralvavan.dp.reader.model.Article;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.HighlightStyle;
import com.ralvavan.dp.reader.model.Layout;
import com.ralvavan.dp.reader.model.LayoutDescription;
import com.ralvavan.dp.reader.model.LinkHighlighter;
import com.ralvavan.dp.reader.model.Reader;
import com.ralvavan.dp.reader.model.gui.BrowseBarDescription;
import com.ralvavan.dp.reader.model.gui.GalleryDescription;
import com.ralvavan.dp.reader.model.gui.MenuBarDescription;
import com.ralvavan.dp.reader.model.gui.SectionList;
import com.ralvavan.dp.reader.model.gui.SideToolbarDescription;
import com.ralvavan.dp.reader.model.gui.StackBarDescription;
import com.ralvavan.dp.reader.model.gui.TocEntry;
import com.ralvavan.dp.reader.model.locations.ReaderLocation;
import com.ralvavan.dp.reader.model.stats.ATXitiStatSettings;
import com.ralvavan.dp.reader.model.stats.FlurryStatSettings;
import com.ralvavan.dp.reader.model.stats.GoogleStatSettings;
import com.ralvavan.dp.reader.model.stats.MatStatSettings;
import com.ralvavan.dp.reader.model.stats.StatSettings;
import com.ralvavan.dp.reader.model.stats.StatsType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Reads a document's documentInfo.xml into an AVEDocument (the grammar is in the README, "Magazine
 * documents").
 */
class DocumentInfoHandler extends NodeHandler {

    private final ModelValues values;
    private final AVEDocument document;
    /**
     * Layout descriptions by id, filled as layoutDescription parts are read; a layout tag can only
     * name one that appeared earlier in the file, or it throws.
     */
    private final Map<String, LayoutDescription> layoutDescriptions = new HashMap<String, LayoutDescription>();

    /**
     * Name of the open depth-2 tag, empty outside one; only the linkHighlighter branch checks it.
     */
    private String part = "";
    private LayoutDescription layoutDescription;
    private Article article;
    private Layout layout;
    private LinkHighlighter linkHighlighter;
    private SectionList sectionList;
    private Reader reader;
    /**
     * Stack of open toc entries with the root at the bottom; its size tells how deep the next
     * tocEntry may be.
     */
    private final List<TocEntry> tocEntries = new ArrayList<TocEntry>();
    /**
     * Names that take() has read from the current tag's attributes.
     */
    private final Set<String> handled = new HashSet<String>();

    DocumentInfoHandler(String documentPath) {
        values = new ModelValues(documentPath);
        document = new AVEDocument(documentPath);
    }

    AVEDocument getDocument() {
        return document;
    }

    @Override
    protected void startTag(String localName, Attributes attributes, int depth) throws SAXException {
        // Cleared at every start tag so that names taken from a previous tag don't carry over to
        // this one.
        handled.clear();
        if (depth == 1) {
            if (!localName.equals("document")) {
                throw new SAXException("Not a document: " + localName);
            }
            values.setAll(document, attributes, null);
        } else if (depth == 2) {
            part = localName;
            startPart(localName, attributes);
        } else if (depth == 3 && localName.equals("linkHighlighter") && part.equals("readerSettings")) {
            linkHighlighter = new LinkHighlighter(LinkHighlighter.HighlightType.valueOf(take(attributes, "type")),
                    Constants.parseBoolean(take(attributes, "persistence")), Constants.parseInt(take(attributes, "displayDuration")));
            document.getReaderSettings().setLinkHighlighter(linkHighlighter);
            values.setAll(linkHighlighter, attributes, handled);
        } else if (depth == 4 && localName.equals("style") && linkHighlighter != null) {
            linkHighlighter.put(LinkHighlighter.HighlightType.valueOf(attributes.getValue("type")),
                    new HighlightStyle(Constants.parseColor(attributes.getValue("color"), 0), number(attributes, "alpha").floatValue(),
                            Constants.parseColor(attributes.getValue("borderColor"), 0), number(attributes, "thickness").intValue(),
                            number(attributes, "padding").doubleValue()));
        } else if (depth == 3 && localName.equals("browseBar") && layoutDescription != null) {
            BrowseBarDescription browseBar = new BrowseBarDescription();
            values.setAll(browseBar, attributes, null);
            layoutDescription.setBrowseBar(browseBar);
        } else if (depth == 3 && localName.equals("stackBar") && layoutDescription != null) {
            // stackBar takes four sizes as ints and is stored through setBrowseBar, as browseBar
            // is.
            StackBarDescription stackBar = new StackBarDescription(Constants.parseInt(take(attributes, "articleWidth")),
                    Constants.parseInt(take(attributes, "articleHeight")), Constants.parseInt(take(attributes, "articleGap")),
                    Constants.parseInt(take(attributes, "pageGap")));
            values.setAll(stackBar, attributes, handled);
            layoutDescription.setBrowseBar(stackBar);
        } else if (depth == 3 && localName.equals("layout") && article != null) {
            // The layoutDescription attribute is looked up by id in layoutDescriptions, not
            // parsed; an id that no earlier layoutDescription declared throws.
            LayoutDescription description = layoutDescriptions.get(attributes.getValue("layoutDescription"));
            if (description == null) {
                throw new SAXException("No layout description " + attributes.getValue("layoutDescription"));
            }
            layout = new Layout(description);
            article.addLayout(layout);
        } else if (depth == 4 && layout != null) {
            delegate(new PageParser(values, document, layout, null, null, layout.getLayoutDescription().getSize()), attributes);
        } else if (depth >= 3 && localName.equals("tocEntry") && tocEntries.size() == depth - 2) {
            String location = attributes.getValue("location");
            TocEntry entry = new TocEntry(attributes.getValue("title"),
                    location != null ? (ReaderLocation) values.convert(location, ReaderLocation.class) : null);
            tocEntries.get(tocEntries.size() - 1).getChildren().add(entry);
            tocEntries.add(entry);
        } else if (depth == 3 && localName.equals("section") && sectionList != null) {
            // articleIndex goes through Integer.parseInt, so a missing or blank value throws
            // NumberFormatException.
            sectionList.addSection(Integer.parseInt(attributes.getValue("articleIndex")));
        } else if (depth == 3 && localName.equals("link") && reader != null) {
            reader.addLink(attributes.getValue("readerId"), attributes.getValue("sourceId"), attributes.getValue("targetId"));
        } else {
            // Anything else, including a known tag at the wrong depth or outside its part, fails
            // the parse.
            throw new SAXException("Unexpected tag " + localName);
        }
    }

    private void startPart(String localName, Attributes attributes) throws SAXException {
        if (localName.equals("readerSettings")) {
            // readerSettings and reflowSettings attributes all go to setAll, with null for the
            // taken names.
            values.setAll(document.getReaderSettings(), attributes, null);
        } else if (localName.equals("reflowSettings")) {
            values.setAll(document.getReflowSettings(), attributes, null);
        } else if (localName.equals("layoutDescription")) {
            // orientation goes through Integer.parseInt untrimmed, so " 1" throws; this tag's
            // other attributes are not read.
            layoutDescription = new LayoutDescription(Integer.parseInt(take(attributes, "orientation")),
                    (Constants.Size) values.convert(take(attributes, "size"), Constants.Size.class));
            layoutDescriptions.put(take(attributes, "id"), layoutDescription);
            document.addLayoutDescription(layoutDescription);
        } else if (localName.equals("article")) {
            // Only id and title are read; the article stays open for its layout tags until the
            // part ends.
            article = new Article(attributes.getValue("id"), attributes.getValue("title"));
            document.addArticle(article);
        } else if (localName.equals("anchor")) {
            // A missing anchorType gives a Page anchor; a present one must be the exact name of an
            // AnchorType.
            String type = take(attributes, "anchorType");
            Anchor anchor = new Anchor(take(attributes, "name"), type != null ? Anchor.AnchorType.valueOf(type) : Anchor.AnchorType.Page,
                    Constants.parseInt(take(attributes, "articleIndex")), Constants.parseInt(take(attributes, "pageIndexInArticle")));
            values.setAll(anchor, attributes, handled);
            document.addAnchor(anchor);
        } else if (localName.equals("menuBar")) {
            MenuBarDescription menuBar = new MenuBarDescription();
            values.setAll(menuBar, attributes, null);
            document.setMenuBar(menuBar);
        } else if (localName.equals("sideToolbar")) {
            SideToolbarDescription sideToolbar = new SideToolbarDescription();
            values.setAll(sideToolbar, attributes, null);
            document.setSideToolbarDescription(sideToolbar);
        } else if (localName.equals("toc")) {
            // The untitled root receives the top-level entries and stays at the bottom of
            // tocEntries until toc ends.
            TocEntry root = new TocEntry(null, null);
            document.setTocContent(root);
            tocEntries.add(root);
        } else if (localName.equals("sectionList")) {
            sectionList = new SectionList();
            document.setSectionList(sectionList);
        } else if (localName.equals("gallery")) {
            GalleryDescription gallery = new GalleryDescription();
            document.setGallery(gallery);
            delegate(new ModelObjectParser(gallery, values, null), attributes);
        } else if (localName.equals("reader")) {
            // Link tags inside this part are added to this reader until the part ends.
            reader = new Reader(take(attributes, "id"), take(attributes, "type"));
            values.setAll(reader, attributes, handled);
            document.getReaders().add(reader);
        } else if (localName.equals("statSettings")) {
            document.getStatsSettings().add(statSettings(attributes));
        } else {
            throw new SAXException("Unexpected tag " + localName + " in the document");
        }
    }

    /**
     * Reads a statistics backend: its type, its settings for that type, its page pattern.
     */
    private StatSettings statSettings(Attributes attributes) {
        StatSettings settings;
        // The type must be the exact name of a StatsType: when it is absent, valueOf throws
        // NullPointerException, and an unknown name throws IllegalArgumentException.
        StatsType type = StatsType.valueOf(take(attributes, "type"));
        if (type == StatsType.GOOGLE) {
            settings = new GoogleStatSettings(take(attributes, "accountID"), take(attributes, "issueId"));
        } else if (type == StatsType.FLURRY) {
            settings = new FlurryStatSettings(take(attributes, "apiKey"), take(attributes, "issueId"));
        } else if (type == StatsType.MAT) {
            settings = new MatStatSettings(take(attributes, "advertizerID"), take(attributes, "conversionKey"));
        } else if (type == StatsType.ATXITI) {
            settings = new ATXitiStatSettings(take(attributes, "subDomain"), take(attributes, "siteId"), take(attributes, "subSiteId"),
                    take(attributes, "issueId"), take(attributes, "launchTag"), take(attributes, "dowloadTag"), take(attributes, "readTag"));
        } else {
            // DISABLED, RALVAVAN, URL and XITI get a plain StatSettings, with their other
            // attributes left to setAll.
            settings = new StatSettings(type);
        }
        // Runs after the subclass is built, so the constructor's names are already in handled.
        values.setAll(settings, attributes, handled);
        return settings;
    }

    private String take(Attributes attributes, String name) {
        // Records the name even when the attribute is absent, so it counts as read either way.
        handled.add(name);
        return attributes.getValue(name);
    }

    private static Number number(Attributes attributes, String name) {
        String value = attributes.getValue(name);
        // A missing value gives 0; present text is trimmed and parsed as a double, leaving callers
        // to narrow it.
        return value != null ? Double.valueOf(value.trim()) : 0;
    }

    @Override
    protected void endTag(String localName, String text, int depth) throws SAXException {
        // Checked before depth, so the end of toc pops the root and skips the depth-2 reset below.
        if (localName.equals("tocEntry") || localName.equals("toc")) {
            tocEntries.remove(tocEntries.size() - 1);
        } else if (depth == 2) {
            part = "";
            linkHighlighter = null;
            layoutDescription = null;
            article = null;
            sectionList = null;
            reader = null;
        } else if (depth == 3) {
            // Ends the current layout, so no depth-4 tag reaches PageParser outside one.
            layout = null;
        }
    }
}
