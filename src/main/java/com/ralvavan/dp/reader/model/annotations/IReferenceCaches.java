/*
 * SynchronizationManager queries these by app and user for the ones changed since the last
 * synchronization, then reads each one's annotations by its refId.
 */
package com.ralvavan.dp.reader.model.annotations;

/**
 * The last modification date of a user's annotations in one reference (issue) of an application.
 */
public interface IReferenceCaches {

	String getAppId();

	void setAppId(String appId);

	String getUserId();

	void setUserId(String userId);

	String getRefId();

	void setRefId(String refId);

	Long getModificationDate();

	void setModificationDate(Long modificationDate);
}
