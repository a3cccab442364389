/*
 * Declares CQEngine attributes that read one value from an IAnnotation, so indexed collections can
 * index, filter and sort annotations by id, issue, type, path, location, deleted flag or title.
 * Each attribute is a shared stateless constant whose getValue calls a single getter on the
 * annotation. The string passed to each constructor is the attribute's name within CQEngine.
 */
package com.ralvavan.dp.reader.model.annotations;

import com.ralvavan.dp.reader.model.locations.ReaderLocation;
import com.googlecode.cqengine.attribute.Attribute;
import com.googlecode.cqengine.attribute.SimpleAttribute;

public abstract class IAnnotationAttributes {
	
	public static final Attribute<IAnnotation, String> ANNOTATION_ID = new SimpleAttribute<IAnnotation, String>("annotationId") {
		@Override
		public String getValue(IAnnotation obj) {
			return obj.getId();
		}
	};
	public static final Attribute<IAnnotation, String> ANNOTATION_ISSUE_ID = new SimpleAttribute<IAnnotation, String>("annotationIssueId") {
		@Override
		public String getValue(IAnnotation obj) {
			return obj.getIssueId();
		}
	};
	/**
	 * Stores the type as the enum's integer code rather than the constant. Queries must therefore
	 * compare against a code such as AnnotationTypeEnum.BOOKMARK.getValue(), not the enum itself.
	 */
	public static final Attribute<IAnnotation, Integer> ANNOTATION_TYPE = new SimpleAttribute<IAnnotation, Integer>("annotationType") {
		@Override
		public Integer getValue(IAnnotation obj) {
			return obj.getType().getValue();
		}
	};
	public static final Attribute<IAnnotation, String> ANNOTATION_REFERENCE = new SimpleAttribute<IAnnotation, String>("annotationReference") {
		@Override
		public String getValue(IAnnotation obj) {
			return obj.getPath();
		}
	};
	/**
	 * Queries ordered ascending on this attribute sort annotations by ReaderLocation's natural
	 * ordering.
	 */
	public static final Attribute<IAnnotation, ReaderLocation> ANNOTATION_LOCATION = new SimpleAttribute<IAnnotation, ReaderLocation>("annotationLocation") {
		@Override
		public ReaderLocation getValue(IAnnotation obj) {
			return obj.getLocation();
		}
	};
	public static final Attribute<IAnnotation, Boolean> ANNOTATION_DELETED = new SimpleAttribute<IAnnotation, Boolean>("annotationDeleted") {
		@Override
		public Boolean getValue(IAnnotation obj) {
			return obj.isDeleted();
		}
	};
	public static final Attribute<IAnnotation, String> ANNOTATION_TITLE = new SimpleAttribute<IAnnotation, String>("annotationTitle") {
		@Override
		public String getValue(IAnnotation obj) {
			return obj.getTitle();
		}
	};

}
