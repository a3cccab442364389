/*
 * Adds one callback that receives any media element, whatever its type parameter, when the element
 * accepts this visitor.
 */
package com.ralvavan.dp.reader.layoutelements.visitor;

import com.ralvavan.dp.reader.layoutelements.LayoutElementMedia;

/**
 * Visits the media elements (sound, video, animated image).
 */
public interface LayoutElementMediaVisitor extends LayoutElementVisitor {
    void visit(LayoutElementMedia<?> media);
}
