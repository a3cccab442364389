package com.ralvavan.dp.reader.model.annotations;

import com.ralvavan.dp.reader.model.locations.ReaderLocation;
import com.b.a.a.a_2;
import com.b.a.a.b;

/**
 * Attribute accessors used as index keys and query fields over the annotation collection. Each
 * name string identifies the attribute.
 */
public abstract class IAnnotationAttributes {
	
	public static final a_2<IAnnotation, String> ANNOTATION_ID = new b<IAnnotation, String>("annotationId") {
		@Override
		public String getValue(IAnnotation obj) {
			return obj.getId();
		}
	};
	public static final a_2<IAnnotation, String> ANNOTATION_ISSUE_ID = new b<IAnnotation, String>("annotationIssueId") {
		@Override
		public String getValue(IAnnotation obj) {
			return obj.getIssueId();
		}
	};
	public static final a_2<IAnnotation, Integer> ANNOTATION_TYPE = new b<IAnnotation, Integer>("annotationType") {
		@Override
		public Integer getValue(IAnnotation obj) {
			// Indexes and compares the enum's integer value, so queries must pass getValue() and
			// not the enum itself.
			return obj.getType().getValue();
		}
	};
	public static final a_2<IAnnotation, String> ANNOTATION_REFERENCE = new b<IAnnotation, String>("annotationReference") {
		@Override
		public String getValue(IAnnotation obj) {
			// The path doubles as the reference, which is what getNotes(path) filters on, together
			// with the type in the compound index.
			return obj.getPath();
		}
	};
	/**
	 * getBookmarks, getNotes and getAnnotationsAndNotes sort on this attribute.
	 */
	public static final a_2<IAnnotation, ReaderLocation> ANNOTATION_LOCATION = new b<IAnnotation, ReaderLocation>("annotationLocation") {
		@Override
		public ReaderLocation getValue(IAnnotation obj) {
			return obj.getLocation();
		}
	};
	public static final a_2<IAnnotation, Boolean> ANNOTATION_DELETED = new b<IAnnotation, Boolean>("annotationDeleted") {
		@Override
		public Boolean getValue(IAnnotation obj) {
			return obj.isDeleted();
		}
	};
	public static final a_2<IAnnotation, String> ANNOTATION_TITLE = new b<IAnnotation, String>("annotationTitle") {
		@Override
		public String getValue(IAnnotation obj) {
			return obj.getTitle();
		}
	};

}
