/*
 * A plain mutable holder of one reference cache entry.
 */
package com.ralvavan.dp.reader.model.annotations;

public class ReferenceCaches implements IReferenceCaches {

	private String _appId;
	private String _userId;
	private String _refId;
	/**
	 * Starts at 0 rather than null, so the unboxed date comparisons in
	 * SynchronizationManager.copyChanges work on an entry whose date was never set.
	 */
	private Long _modificationDate = 0L;

	@Override
	public String getAppId() {
		return _appId;
	}

	@Override
	public void setAppId(String appId) {
		_appId = appId;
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
	public String getRefId() {
		return _refId;
	}

	@Override
	public void setRefId(String refId) {
		_refId = refId;
	}

	@Override
	public Long getModificationDate() {
		return _modificationDate;
	}

	@Override
	public void setModificationDate(Long modificationDate) {
		_modificationDate = modificationDate;
	}
}
