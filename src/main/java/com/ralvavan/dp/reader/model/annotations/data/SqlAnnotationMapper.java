/*
 * Converts annotations to ContentValues for Repository.save and back from cursor rows in
 * Repository.query, both with the column names of AnnotationDataBridge's schema. getId supplies
 * the key Repository.delete uses, built the same way SynchronizationManager builds its lookups.
 */
package com.ralvavan.dp.reader.model.annotations.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.PointF;

import com.ralvavan.dp.reader.model.annotations.Annotation;
import com.ralvavan.dp.reader.model.annotations.AnnotationTypeEnum;
import com.ralvavan.dp.reader.model.annotations.IAnnotation;
import com.ralvavan.utils.dao.ISqlMapper;

/**
 * Maps annotations to rows of the annotations table. A row's id is userId#issueId#annotationId,
 * because annotation ids (a bookmark's is "BOOKMARK#" + its path) repeat across issues.
 */
public class SqlAnnotationMapper implements ISqlMapper {

	@Override
	public String getId(Object object) {
		IAnnotation annotation = (IAnnotation) object;
		// Example: user u, issue i and bookmark id BOOKMARK#p give u#i#BOOKMARK#p.
		return annotation.getUserId() + "#" + annotation.getIssueId() + "#" + annotation.getId();
	}

	@Override
	public ContentValues createSaveValues(Object object) {
		IAnnotation annotation = (IAnnotation) object;
		ContentValues values = new ContentValues();
		values.put("id", getId(annotation));
		// The annotation's own id goes to item_id, which convert reads back, so the composite key
		// never reaches the object.
		values.put("item_id", annotation.getId());
		values.put("ref_id", annotation.getIssueId());
		values.put("user_id", annotation.getUserId());
		// The type is stored as its int value and rebuilt with AnnotationTypeEnum.fromInt.
		values.put("type", annotation.getType().getValue());
		values.put("reference", annotation.getPath());
		values.put("title", annotation.getTitle());
		values.put("note", annotation.getNote());
		values.put("text", annotation.getText());
		values.put("metadata", annotation.getMetadata());
		values.put("color", annotation.getColor());
		PointF[] points = annotation.getSelectionPoints();
		// A null selection or one of any other length puts no selection value; since save replaces
		// the whole row, the stored selection becomes null and convert leaves the points unset.
		if (points != null && points.length == 2) {
			// Example: points (1.5, 2) and (3, 4.25) store "1.5,2.0,3.0,4.25", which convert
			// splits back into x0, y0, x1, y1.
			values.put("selection", points[0].x + "," + points[0].y + "," + points[1].x + "," + points[1].y);
		}
		values.put("creation_date", annotation.getCreationDate());
		values.put("modification_date", annotation.getModificationDate());
		values.put("deleted", annotation.isDeleted() ? 1 : 0);
		return values;
	}

	@Override
	public Object convert(Object object) {
		Cursor cursor = (Cursor) object;
		IAnnotation annotation = (IAnnotation) create();
		annotation.setId(cursor.getString(cursor.getColumnIndex("item_id")));
		annotation.setIssueId(cursor.getString(cursor.getColumnIndex("ref_id")));
		annotation.setUserId(cursor.getString(cursor.getColumnIndex("user_id")));
		annotation.setType(AnnotationTypeEnum.fromInt(cursor.getInt(cursor.getColumnIndex("type"))));
		annotation.setPath(cursor.getString(cursor.getColumnIndex("reference")));
		annotation.setTitle(cursor.getString(cursor.getColumnIndex("title")));
		annotation.setNote(cursor.getString(cursor.getColumnIndex("note")));
		annotation.setText(cursor.getString(cursor.getColumnIndex("text")));
		annotation.setMetadata(cursor.getString(cursor.getColumnIndex("metadata")));
		annotation.setColor(cursor.getInt(cursor.getColumnIndex("color")));
		String selection = cursor.getString(cursor.getColumnIndex("selection"));
		// A null column means no selection was saved, and the object keeps whatever create gave
		// it.
		if (selection != null) {
			String[] xy = selection.split(",");
			annotation.setSelectionPoints(new PointF[] { new PointF(Float.parseFloat(xy[0]), Float.parseFloat(xy[1])),
					new PointF(Float.parseFloat(xy[2]), Float.parseFloat(xy[3])) });
		}
		annotation.setCreationDate(cursor.getLong(cursor.getColumnIndex("creation_date")));
		// The deleted flag goes last: a stored item dates its deletion from its modification date.
		annotation.setModificationDate(cursor.getLong(cursor.getColumnIndex("modification_date")));
		annotation.isDeleted(cursor.getInt(cursor.getColumnIndex("deleted")) != 0);
		return annotation;
	}

	@Override
	public Object create() {
		return new Annotation();
	}
}
