/*
 * Finds a document folder's info file, parses it with SAX into an AVEDocument on a background
 * Task, then reports to a listener. parseDocumentAsync runs the static parseDocument in
 * doInBackground, logs any exception and turns it into a null result. postExecute then derives
 * success from that result being non-null. Each call starts a separate parse, and nothing is
 * cached.
 */
package com.ralvavan.dp.reader.parser;

import android.content.Context;
import android.util.Log;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.utils.crypto.InputStreamFactory;
import com.ralvavan.utils.os.Task;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.io.IOUtils;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Opens a magazine document: the folder holding documentInfo.proj or documentInfo.xml, which is
 * read into an AVEDocument off the main thread.
 */
public class AVEDocumentController {

    private static final String TAG = "AVEDocumentController";

    /**
     * Told on the main thread of the end of a parse: the document, or false and null when the
     * document couldn't be read.
     */
    public interface OnAVEDocumentParsedListener {
        void onAVEDocumentParsed(boolean success, AVEDocument document);
    }

    private final String documentPath;
    /**
     * Read when the task finishes, not when it starts, so a listener set or replaced mid-parse
     * gets the result; with none set, the result is dropped.
     */
    private OnAVEDocumentParsedListener listener;

    /**
     * @param documentPath the document's folder
     */
    public AVEDocumentController(Context context, String documentPath) {
        this.documentPath = documentPath;
    }

    public void setOnDocumentParsedListener(OnAVEDocumentParsedListener listener) {
        this.listener = listener;
    }

    /**
     * Reads the document off the main thread, then tells the listener.
     */
    public void parseDocumentAsync() {
        new Task<String, AVEDocument>(documentPath) {
            @Override
            public AVEDocument doInBackground() {
                try {
                    return parseDocument(_data);
                } catch (Exception e) {
                    Log.e(TAG, "Can't read the document " + _data, e);
                    return null;
                }
            }

            @Override
            public void postExecute(AVEDocument document) {
                if (listener != null) {
                    listener.onAVEDocumentParsed(document != null, document);
                }
            }
        }.execute();
    }

    private static AVEDocument parseDocument(String documentPath) throws Exception {
        // The .proj file wins when both exist; the .xml file is only a fallback.
        File file = new File(documentPath, "documentInfo.proj");
        if (!file.exists()) {
            file = new File(documentPath, "documentInfo.xml");
            if (!file.exists()) {
                throw new FileNotFoundException("No documentInfo in " + documentPath);
            }
        }
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // Namespace awareness fills in the localName values that the handlers match tags on.
        factory.setNamespaceAware(true);
        XMLReader reader = factory.newSAXParser().getXMLReader();
        // Do not resolve external entities
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        DocumentInfoHandler handler = new DocumentInfoHandler(documentPath);
        reader.setContentHandler(handler);
        // Closed in finally whether parsing succeeds or throws; closeQuietly ignores errors on
        // close.
        InputStream input = InputStreamFactory.getInstance().createInputStream(file);
        try {
            reader.parse(new InputSource(input));
        } finally {
            IOUtils.closeQuietly(input);
        }
        return handler.getDocument();
    }
}
