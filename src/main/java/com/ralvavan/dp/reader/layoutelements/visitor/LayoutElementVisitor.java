package com.ralvavan.dp.reader.layoutelements.visitor;

/**
 * A visitor given to {@link com.ralvavan.dp.reader.layoutelements.LayoutElement#accept}: each
 * element calls back the sub-types of visitor it knows, and ignores the others.
 */
public interface LayoutElementVisitor {
}
