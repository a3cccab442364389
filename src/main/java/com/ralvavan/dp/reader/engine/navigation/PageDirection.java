/*
 * The edges a pager moves a page in from or out by, with NONE for no move.
 */
package com.ralvavan.dp.reader.engine.navigation;

/**
 * The edge of a page a pager brings it in from or sends it out by: RIGHT or BOTTOM shows the end of
 * the page (the last page of a spread), LEFT or TOP its start, NONE leaves it where it is.
 */
public enum PageDirection {
    LEFT, RIGHT, TOP, BOTTOM, NONE
}
