/*
 * A plain mutable holder: callers set orientation to one of the three constants (width by
 * default), along with the bound size and whether it must be met exactly.
 */
package com.ralvavan.dp.reader.model;

/**
 * The size a page preview is made at: which side is bound by size, and whether the result must
 * have that size exactly.
 */
public class PreviewConstraint {

    public static final int PREVIEW_CONSTRAINT_WIDTH = 0;
    public static final int PREVIEW_CONSTRAINT_HEIGHT = 1;
    public static final int PREVIEW_CONSTRAINT_WIDTH_AND_HEIGHT = 2;

    public int orientation = PREVIEW_CONSTRAINT_WIDTH;
    public int size;
    public boolean exactly;
}
