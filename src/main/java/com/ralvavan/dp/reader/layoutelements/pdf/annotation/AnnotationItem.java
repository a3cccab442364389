/*
 * An immutable row model that pairs an annotation with its page number and preview path. All three
 * values are final and set only by the constructor. The getters return them exactly as given, so a
 * null path or annotation that was passed in comes back unchanged.
 */
package com.ralvavan.dp.reader.layoutelements.pdf.annotation;

import com.ralvavan.dp.reader.model.annotations.IAnnotation;

/**
 * An annotation as a row of the annotation lists shows it: with the number of its page and the
 * path of the page's preview image.
 */
public class AnnotationItem {

	private final IAnnotation annotation;
	private final int pageNumber;
	private final String previewPath;

	public AnnotationItem(IAnnotation annotation, int pageNumber, String previewPath) {
		this.annotation = annotation;
		this.pageNumber = pageNumber;
		this.previewPath = previewPath;
	}

	public IAnnotation getAnnotation() {
		return annotation;
	}

	public int getPageNumber() {
		return pageNumber;
	}

	public String getPreviewPath() {
		return previewPath;
	}
}
