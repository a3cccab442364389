/*
 * Stores a page's text array as given: the setter keeps the caller's array itself, not a copy.
 */
package com.ralvavan.dp.reader.layoutelements.pdf.selection;

/**
 * Holds the whole text of a PDF page, character by character, as the PDF library reads it.
 */
public class FoxitPDFTextHolder {

    private char[] wholeText;

    public void setWholeText(char[] wholeText) {
        this.wholeText = wholeText;
    }
}
