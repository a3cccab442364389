/*
 * SAX handler that collects the default language and the authorized list from a settings document.
 * startElement records the default attribute of languages and opens a text buffer for each
 * language element. characters appends to that buffer, which the parser may feed in several
 * chunks, and endElement trims the text, stores it and closes the buffer. isParsingFinished turns
 * true only when endDocument runs.
 */
package com.ralvavan.dp.kioskwidgets.application.configuration.language;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the languages of the application's settings file (aveappsettings.xml):
 * <pre>
 * &lt;settings&gt;
 *     &lt;languages default="en"&gt;
 *         &lt;language&gt;en&lt;/language&gt;
 *         ...
 *     &lt;/languages&gt;
 * &lt;/settings&gt;
 * </pre>
 * The default language is the one used when the device's is not among the authorized ones.
 */
public class ApplicationConfigurationDocumentHandler extends DefaultHandler {

    private static final String ELEMENT_LANGUAGES = "languages";
    private static final String ATTRIBUTE_DEFAULT = "default";
    private static final String ELEMENT_LANGUAGE = "language";

    private boolean _parsingFinished = false;
    private String _languageDefault;
    private final List<String> _languagesAuthorized = new ArrayList<String>();
    /**
     * Non-null only inside a language element, which keeps characters from collecting text found
     * anywhere else.
     */
    private StringBuilder _language;

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        if (ELEMENT_LANGUAGES.equals(qName)) {
            // getValue gives null when the attribute is absent; a second languages element would
            // overwrite the first default.
            _languageDefault = attributes.getValue(ATTRIBUTE_DEFAULT);
        } else if (ELEMENT_LANGUAGE.equals(qName)) {
            _language = new StringBuilder();
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        if (_language != null) {
            _language.append(ch, start, length);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        if (ELEMENT_LANGUAGE.equals(qName)) {
            // Trimmed, so text with surrounding spaces or newlines such as " en " is stored as
            // "en"; duplicates are kept.
            _languagesAuthorized.add(_language.toString().trim());
            _language = null;
        }
    }

    @Override
    public void endDocument() {
        _parsingFinished = true;
    }

    /**
     * @return true once the whole file has been read
     */
    public boolean isParsingFinished() {
        return _parsingFinished;
    }

    /**
     * @return the default language, as a locale name ("en", "es_ES"), or null when none is given
     */
    public String getLanguageDefault() {
        return _languageDefault;
    }

    /**
     * @return the authorized languages, as locale names; empty for no restriction
     */
    public List<String> getLanguagesAuthorized() {
        // The live list, not a copy: changes made by a caller change the handler's own list.
        return _languagesAuthorized;
    }
}
