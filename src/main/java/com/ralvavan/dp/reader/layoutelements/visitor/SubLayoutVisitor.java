/*
 * Sub-visitor whose single callback receives each sub-layout that accepts it.
 */
package com.ralvavan.dp.reader.layoutelements.visitor;

import com.ralvavan.dp.reader.layoutelements.sublayout.LESubLayout;

/**
 * Visits the sub-layouts.
 */
public interface SubLayoutVisitor extends LayoutElementVisitor {
    void visit(LESubLayout layout);
}
