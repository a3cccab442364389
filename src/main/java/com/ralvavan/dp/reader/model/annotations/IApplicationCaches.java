/*
 * SynchronizationManager finds this by appId#userId in each store and compares the two
 * synchronization dates to tell whether another device sent changes.
 */
package com.ralvavan.dp.reader.model.annotations;

/**
 * The date a user's annotations of an application were last synchronized.
 */
public interface IApplicationCaches {

	String getAppId();

	void setAppId(String appId);

	String getUserId();

	void setUserId(String userId);

	Long getSynchronizationDate();

	void setSynchronizationDate(Long date);
}
