package com.ralvavan.dp.reader.layoutelements.visitors;

import com.ralvavan.dp.reader.layoutelements.visitor.LayoutElementMediaVisitor;

/**
 * The reader's visitor of media elements: a LayoutElementMediaVisitor, so the media elements'
 * accept calls it back.
 */
public interface MediaVisitor extends LayoutElementMediaVisitor {
}
