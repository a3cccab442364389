/*
 * Shared by the stored kinds of item; SqlAnnotationMapper maps each field to a column and rebuilds
 * the item from a row, and SynchronizationManager compares modification dates to pick the newer
 * version.
 */
package com.ralvavan.dp.reader.model.annotations;

import com.ralvavan.dp.reader.model.locations.ReaderLocation;

/**
 * What every stored item of a user in a document has: its ids, dates, deleted flag and the text
 * fields shown in the lists.
 */
public interface IItems {

	String getId();

	void setId(String id);

	String getUserId();

	void setUserId(String userId);

	/**
	 * The document (issue) the item belongs to; stored as the item's reference id.
	 */
	String getIssueId();

	void setIssueId(String issueId);

	Long getCreationDate();

	void setCreationDate(Long date);

	Long getModificationDate();

	void setModificationDate(Long date);

	/**
	 * The place of the item in the document, as the text form of a {@link ReaderLocation}.
	 */
	String getPath();

	void setPath(String path);

	String getTitle();

	void setTitle(String title);

	String getNote();

	void setNote(String note);

	String getMetadata();

	void setMetadata(String metadata);

	ReaderLocation getLocation();

	boolean isDeleted();

	/**
	 * Setter of the deleted flag; a deleted item keeps its row and is copied between stores like
	 * any other change, since no query filters on it.
	 */
	void isDeleted(boolean deleted);
}
