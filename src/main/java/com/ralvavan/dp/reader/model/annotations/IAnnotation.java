/*
 * Adds a mark's kind, colour, covered text and selection to the common item fields;
 * SqlAnnotationMapper stores all of these in one row and keeps the selection only when it has
 * exactly two points.
 */
package com.ralvavan.dp.reader.model.annotations;

import android.graphics.PointF;

/**
 * A bookmark, a note or a text mark (highlight, underline, cross-out) of a user in a document.
 */
public interface IAnnotation extends IItems {

	AnnotationTypeEnum getType();

	void setType(AnnotationTypeEnum type);

	int getColor();

	void setColor(int color);

	/**
	 * The selected text a mark covers.
	 */
	String getText();

	void setText(String text);

	/**
	 * The start and end points of the selection a mark covers.
	 */
	PointF[] getSelectionPoints();

	void setSelectionPoints(PointF[] selectionPoints);
}
