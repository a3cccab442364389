/*
 * Turns an XML string into action descriptions and runs each one on an LEWebView. doInBackground
 * parses the string given to the constructor with a namespace-aware SAX parser that feeds
 * AVEActionsParser. postExecute passes the resulting list to performActions, which calls
 * performOnAveAction for each non-null entry. setWebView has to be called before any action is
 * performed.
 */
package com.ralvavan.dp.reader.layoutelements.webview;

import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.parser.AVEActionsParser;
import com.ralvavan.utils.os.Task;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class LEWebViewActionTask extends Task {

    /**
     * Target of every parsed action; it is set only through setWebView.
     */
    private LEWebView webView;

    @Override
    public Object doInBackground() {
        return parseActions();
    }

    @Override
    public void postExecute(Object actions) {
        performActions((List<AveActionDescription>) actions);
    }

    public LEWebViewActionTask(String data) {
        super(data);
    }

    public void setWebView(LEWebView webView) {
        this.webView = webView;
    }

    /**
     * A parse failure is printed, and whatever the parser collected before the failure is still
     * returned.
     */
    public List<AveActionDescription> parseActions() {
        AVEActionsParser parser = new AVEActionsParser(null);
        try {
            // String.getBytes encodes with the platform default charset.
            InputStream input = new ByteArrayInputStream(((String) _data).getBytes());
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // the parser's handlers read the tags' local names
            factory.setNamespaceAware(true);
            // external entities are not resolved; a parser without these features still parses
            try {
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception ignored) {
            }
            SAXParser saxParser = factory.newSAXParser();
            saxParser.parse(input, parser);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return parser.getAveActions();
    }

    public void performActions(List<AveActionDescription> actions) {
        // A null or empty list does nothing.
        if (actions != null && actions.size() > 0) {
            for (AveActionDescription action : actions) {
                if (action != null && action instanceof AveActionDescription) {
                    webView.performOnAveAction(action);
                }
            }
        }
    }
}
