/*
 * Holds the path and key of the open document in one static instance: getInstance(path, key)
 * replaces it, getInstance() returns it or an empty one, and release drops it. The stream methods
 * open plain FileInputStreams and turn checked IO errors into RuntimeException.
 */
package com.ralvavan.utils.crypto;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Opens the files of the open document (an issue's zave). It keeps the document's path and key
 * for the renderers that reopen it. Files are read as they are stored: no decoding is done here,
 * so the offsets and sizes below are those of the plain file.
 */
public class InputStreamFactory {

    private static InputStreamFactory _instance;

    /**
     * Both are null in the instance made when no document is open.
     */
    private final String _documentPath;
    private final String _key;

    private InputStreamFactory(String documentPath, String key) {
        _documentPath = documentPath;
        _key = key;
    }

    /**
     * @return the factory of the open document; one with no document when none is open
     */
    public static synchronized InputStreamFactory getInstance() {
        if (_instance == null) {
            _instance = new InputStreamFactory(null, null);
        }
        return _instance;
    }

    /**
     * Opens a document: its factory replaces the previous one.
     */
    public static synchronized InputStreamFactory getInstance(String documentPath, String key) {
        // A new instance on every call, even for the same document; holders of the old one keep
        // its values.
        _instance = new InputStreamFactory(documentPath, key);
        return _instance;
    }

    public static synchronized void release() {
        _instance = null;
    }

    public String getDocumentPath() {
        return _documentPath;
    }

    public String getKey() {
        return _key;
    }

    /**
     * @return true when the document was opened with a key
     */
    public boolean isZaveCrypted() {
        // An empty key counts as none, like null.
        return _key != null && _key.length() > 0;
    }

    /*
     * The readers call these without catching: a file that can't be read is an unchecked error.
     */

    public InputStream createInputStream(String path) {
        return createFileInputStream(path);
    }

    public InputStream createInputStream(File file) {
        return createFileInputStream(file.getPath());
    }

    public FileInputStream createFileInputStream(String path) {
        try {
            return new FileInputStream(path);
        } catch (FileNotFoundException e) {
            // A missing file surfaces as a RuntimeException with the FileNotFoundException as its
            // cause.
            throw new RuntimeException(e);
        }
    }

    public byte[] getPdfDecryptedData(String path) {
        InputStream is = createInputStream(path);
        try {
            // The whole file is read into memory; the stream is closed in finally whether reading
            // succeeds or not.
            return IOUtils.toByteArray(is);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            IOUtils.closeQuietly(is);
        }
    }

    public int getResultSizeDecryptedOf(String path) {
        // File.length gives 0 for a file that doesn't exist, so a missing file reads as size 0.
        return (int) new File(path).length();
    }

    public int getSizeCryptedOf(String path) {
        return 0;
    }

    public int getPdfOffsetCrypted(String path) {
        return 0;
    }
}
