/*
 * Runs a two-way synchronization in a fixed order: push local changes, pull distant ones, then
 * date the run locally and, if anything was pushed, in the distant store too. Both passes go
 * through copyChanges, which walks changed reference caches, then each one's changed annotations,
 * and writes a copy only where the target is absent or strictly older. The local application
 * cache's date is the watermark every step reads.
 */
package com.ralvavan.dp.reader.model.annotations;

import com.ralvavan.utils.dao.ObjectCriteria;
import com.ralvavan.utils.dao.QueryCondition;

/**
 * Keeps a user's annotations of an application the same in two stores. Each store marks the
 * references (issues) it changed in its reference caches; a synchronization copies the changes
 * made since the last one each way, the newer version of an annotation winning, and dates the
 * synchronization in the application caches.
 *
 * Keys: application caches appId#userId, reference caches appId#userId#refId, annotations
 * userId#issueId#annotationId. The distant store's conditions name the hash key "id" (reference
 * caches) or "parent" (annotations); the local store reads the SQL conditions.
 */
public class SynchronizationManager {

	private final IAnnotationsEntities _distant;
	private final IAnnotationsEntities _local;

	public SynchronizationManager(IAnnotationsEntities distant, IAnnotationsEntities local) {
		_distant = distant;
		_local = local;
	}

	/**
	 * @return true when another device synchronized changes after this one's last synchronization
	 */
	public boolean hasDistantChanges(String userId, String applicationId) {
		IApplicationCaches distantCache = _distant.getApplicationCachesRepository().findOneById(applicationId + "#" + userId);
		IApplicationCaches localCache = _local.getApplicationCachesRepository().findOneById(applicationId + "#" + userId);
		// No local cache means this device never synchronized, so any distant date above 0 counts
		// as a change.
		long lastSynchronization = (localCache != null) ? localCache.getSynchronizationDate() : 0;
		// Example: a local date of 1000 and a distant date of 1500 give true; a device that last
		// pushed at 2000 stored 2000 in both stores, so it gets false.
		return distantCache != null && distantCache.getSynchronizationDate() > lastSynchronization;
	}

	public void synchronize(String userId, String applicationId) {
		IApplicationCaches localCache = _local.getApplicationCachesRepository().findOneById(applicationId + "#" + userId);
		// Read before either pass, so both passes filter from the previous run's date.
		long lastSynchronization = (localCache != null) ? localCache.getSynchronizationDate() : 0;
		long now = System.currentTimeMillis();

		boolean sent = copyChanges(_local, _distant, userId, applicationId, lastSynchronization);
		// If another device pushed after this one's last run, the pull reads every reference from
		// 0: an edit made there at 900 and pushed at 1500 would escape a filter from this device's
		// 1000. The newer-wins check keeps older distant versions out, and hasDistantChanges still
		// sees the old local date because the cache is saved only below.
		copyChanges(_distant, _local, userId, applicationId, hasDistantChanges(userId, applicationId) ? 0 : lastSynchronization);

		if (localCache == null) {
			localCache = _local.getApplicationCachesRepository().create();
			localCache.setAppId(applicationId);
			localCache.setUserId(userId);
		}
		localCache.setSynchronizationDate(now);
		_local.getApplicationCachesRepository().save(localCache);
		// The distant date tells the other devices there is something to fetch.
		if (sent) {
			_distant.getApplicationCachesRepository().save(localCache);
		}
	}

	/**
	 * Copies the annotations of from changed from since on into to, where to has no newer version.
	 *
	 * @return true if an annotation was copied
	 */
	private boolean copyChanges(IAnnotationsEntities from, IAnnotationsEntities to, String userId, String applicationId, long since) {
		boolean copied = false;
		// Only references whose cache is dated at or after since are visited, so an annotation
		// change is found only if its reference's cache was dated as well.
		for (IReferenceCaches reference : from.getReferenceCachesRepository().find(changedSince("app_id=? and user_id=?",
				new String[] { applicationId, userId }, "id", applicationId + "#" + userId, since))) {
			String refId = reference.getRefId();
			for (IAnnotation annotation : from.getAnnotationRepository().find(changedSince("ref_id=? and user_id=?",
					new String[] { refId, userId }, "parent", userId + "#" + refId, since))) {
				IAnnotation current = to.getAnnotationRepository().findOneById(userId + "#" + refId + "#" + annotation.getId());
				// Equal dates copy nothing: a target at 1200 and a source at 1200 are left alone,
				// so a version already sent is not written back.
				if (current == null || current.getModificationDate() < annotation.getModificationDate()) {
					to.getAnnotationRepository().save(annotation);
					copied = true;
				}
			}
			// The reference cache follows its own newer-wins test, even when none of its
			// annotations were newer, so the target learns the latest change date.
			IReferenceCaches current = to.getReferenceCachesRepository().findOneById(applicationId + "#" + userId + "#" + refId);
			if (current == null || current.getModificationDate() < reference.getModificationDate()) {
				to.getReferenceCachesRepository().save(reference);
			}
		}
		return copied;
	}

	/**
	 * Criteria on a key and a modification date from since on (a change made in the millisecond a
	 * synchronization started is sent by the next one), for both kinds of store: the SQL where
	 * clause and parameters, and the same as conditions.
	 */
	private static ObjectCriteria changedSince(final String where, final String[] params, String keyName, String key, final long since) {
		ObjectCriteria criteria = new ObjectCriteria() {
			@Override
			public String getStringConditions() {
				return where + " and modification_date>=?";
			}

			@Override
			public String[] getParams() {
				// Example: params {app, user} and since 1000 give {app, user, "1000"}, matching
				// the three placeholders of the clause above.
				String[] result = new String[params.length + 1];
				System.arraycopy(params, 0, result, 0, params.length);
				result[params.length] = String.valueOf(since);
				return result;
			}
		};
		// The same filter for the distant store, keyed by keyName; Repository.find reads only the
		// clause and the parameters.
		criteria.add(new QueryCondition(keyName, "EQ", key));
		criteria.add(new QueryCondition("modification_date", "GE", since));
		return criteria;
	}
}
