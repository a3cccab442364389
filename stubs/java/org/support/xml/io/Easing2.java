/*
 * Stand-in for org.support.xml.io.Easing2 (not served by any registry); the code uses only its
 * conversion of an XML string into a SAX input source.
 */
package org.support.xml.io;

import org.xml.sax.InputSource;

import java.io.StringReader;

public class Easing2 {

    /** A SAX input source reading the given XML text. */
    public static InputSource toInputSource(String xml) {
        return new InputSource(new StringReader(xml));
    }
}
