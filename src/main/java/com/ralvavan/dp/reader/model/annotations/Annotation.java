/*
 * In-memory annotation that implements IAnnotation. Its accessors store and return fields exactly
 * as given, and getLocation builds a page ReaderLocation from the path on each call. A new
 * instance has type NONE, two selection points at (0,0), dates of 0, and is not deleted.
 */
package com.ralvavan.dp.reader.model.annotations;

import android.graphics.PointF;
import android.text.TextUtils;

import com.ralvavan.dp.reader.model.locations.ReaderLocation;

/**
 * An annotation as the reader creates it, before it is stored.
 */
public class Annotation implements IAnnotation {

	private String _id;
	private String _userId;
	private String _issueId;
	private AnnotationTypeEnum _type = AnnotationTypeEnum.NONE;
	private String _path;
	private String _title;
	private String _note;
	private String _text;
	private String _metadata;
	private int _color;
	/**
	 * Two fresh points at (0,0). The getter returns this array itself, so changing its entries
	 * changes the annotation.
	 */
	private PointF[] _selectionPoints = new PointF[]{new PointF(), new PointF()};
	/**
	 * Boxed Longs start at 0, so the date getters return null only after a setter passes null.
	 */
	private Long _creationDate = 0L;
	private Long _modificationDate = 0L;
	private boolean _deleted;

	/**
	 * Leaves every field at its default, including type NONE.
	 */
	public Annotation() {
	}

	public Annotation(AnnotationTypeEnum type) {
		_type = type;
	}

	@Override
	public String getId() {
		return _id;
	}

	@Override
	public void setId(String id) {
		_id = id;
	}

	@Override
	public String getUserId() {
		return _userId;
	}

	@Override
	public void setUserId(String userId) {
		_userId = userId;
	}

	@Override
	public String getIssueId() {
		return _issueId;
	}

	@Override
	public void setIssueId(String issueId) {
		_issueId = issueId;
	}

	@Override
	public AnnotationTypeEnum getType() {
		return _type;
	}

	@Override
	public void setType(AnnotationTypeEnum type) {
		_type = type;
	}

	@Override
	public String getPath() {
		return _path;
	}

	@Override
	public void setPath(String path) {
		_path = path;
	}

	@Override
	public String getTitle() {
		return _title;
	}

	@Override
	public void setTitle(String title) {
		_title = title;
	}

	@Override
	public String getNote() {
		return _note;
	}

	@Override
	public void setNote(String note) {
		_note = note;
	}

	@Override
	public String getText() {
		return _text;
	}

	@Override
	public void setText(String text) {
		_text = text;
	}

	@Override
	public String getMetadata() {
		return _metadata;
	}

	@Override
	public void setMetadata(String metadata) {
		_metadata = metadata;
	}

	@Override
	public int getColor() {
		return _color;
	}

	@Override
	public void setColor(int color) {
		_color = color;
	}

	@Override
	public PointF[] getSelectionPoints() {
		return _selectionPoints;
	}

	@Override
	public void setSelectionPoints(PointF[] selectionPoints) {
		// Keeps the caller's array without copying it or checking its length.
		_selectionPoints = selectionPoints;
	}

	@Override
	public Long getCreationDate() {
		return _creationDate;
	}

	@Override
	public void setCreationDate(Long date) {
		_creationDate = date;
	}

	@Override
	public Long getModificationDate() {
		return _modificationDate;
	}

	@Override
	public void setModificationDate(Long date) {
		_modificationDate = date;
	}

	@Override
	public boolean isDeleted() {
		return _deleted;
	}

	/**
	 * An overload of isDeleted with a boolean parameter that acts as the setter.
	 */
	@Override
	public void isDeleted(boolean deleted) {
		_deleted = deleted;
	}

	/**
	 * The path read as a page position.
	 */
	@Override
	public ReaderLocation getLocation() {
		ReaderLocation location = null;
		// TextUtils.isEmpty is true for both null and "", so either one gives a null location.
		if (!TextUtils.isEmpty(_path)) {
			// A new page location is built on each call, so changing it does not change the
			// annotation.
			location = ReaderLocation.createReaderLocation(ReaderLocation.LOCATION_TYPE_PAGE);
			location.setLocation(_path);
		}
		// Null when the path is empty, so callers need to check the result.
		return location;
	}
}
