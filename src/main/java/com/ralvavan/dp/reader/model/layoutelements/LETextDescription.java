/*
 * Holds three strings for a text element: a styled HTML template, the text and the raw content.
 * Each is null until set and returned unchanged, and nothing here fills the placeholders.
 */
package com.ralvavan.dp.reader.model.layoutelements;

import com.ralvavan.dp.reader.model.LayoutElementDescription;

/**
 * A text box: an HTML template with the --afdpaddviewport--, --afdpbodystyle-- and
 * --afdpbodytext-- placeholders, the text put in it, and the raw content (none leaves the box
 * empty).
 */
public class LETextDescription extends LayoutElementDescription {
    private static final long serialVersionUID = 1L;

    /**
     * Kept as given; nothing here checks that the placeholder markers are present.
     */
    private String htmlContentWithStyle;
    private String contentText;
    /**
     * Independent of the other two fields; setting one never updates the others.
     */
    private String brutContent;

    public String getHTMLContentWithStyle() {
        return htmlContentWithStyle;
    }

    public void setHTMLContentWithStyle(String htmlContentWithStyle) {
        this.htmlContentWithStyle = htmlContentWithStyle;
    }

    public String getContentText() {
        return contentText;
    }

    public void setContentText(String contentText) {
        this.contentText = contentText;
    }

    public String getBrutContent() {
        return brutContent;
    }

    public void setBrutContent(String brutContent) {
        this.brutContent = brutContent;
    }
}
