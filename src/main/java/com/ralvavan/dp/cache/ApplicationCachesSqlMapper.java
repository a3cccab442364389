/*
 * Maps application cache records between IApplicationCaches objects and SQLite rows for the
 * generic ISqlMapper contract. On write it builds ContentValues holding a composite id, joined
 * from appId and userId, plus the synchronization date. On read it splits that id back into its
 * two parts and takes the date from the cursor. getId and the save values both go through buildId,
 * so the stored id and the lookup id match. Objects from create() and from cursor reads are both
 * CloudApplicationCachesRepository.ApplicationCacheItem instances.
 */
package com.ralvavan.dp.cache;

import android.content.ContentValues;
import android.database.Cursor;

import com.ralvavan.dp.reader.model.annotations.IApplicationCaches;
import com.ralvavan.utils.dao.ISqlMapper;

public class ApplicationCachesSqlMapper implements ISqlMapper{

    /**
     * Key format : appId#userId
     */
    @Override
    public String getId(Object object) {
        IApplicationCaches cachesToConvert = (IApplicationCaches) object;
        return buildId(cachesToConvert);
    }

    /**
     * Convert a {@link IApplicationCaches} to a {@link ContentValues}
     */
    @Override
    public ContentValues createSaveValues(Object object) {
        IApplicationCaches cache = (IApplicationCaches) object;
        return toContentValues(cache);
    }


    /**
     * Key format : appId#userId
     */
    public ContentValues toContentValues(IApplicationCaches caches){
        ContentValues values = new ContentValues();

        values.put("id", buildId(caches));
        values.put("synchronization_date", caches.getSynchronizationDate());

        return values;
    }

    /**
     * Key format : appId#userId
     */
    public String buildId(IApplicationCaches caches){
        return caches.getAppId() + "#" + caches.getUserId();
    }



    /**
     * Convert a {@link Cursor} to a {@link IApplicationCaches}
     */
    @Override
    public Object convert(Object object) {
        Cursor cursor = (Cursor) object;
        return fromCursor(cursor);
    }

    @Override
    public Object create() {
        return newApplicationCache();
    }

    /**
     * Key format : appId#userId
     */
    public IApplicationCaches fromCursor(Cursor cursor){
        IApplicationCaches caches = new CloudApplicationCachesRepository.ApplicationCacheItem();

        String id = cursor.getString(cursor.getColumnIndex("id"));
        // The -1 limit keeps a trailing empty part, so "a1#" yields ["a1", ""] and an empty
        // userId. An id with an extra '#', such as "a1#u7#x", splits into three parts and leaves
        // appId and userId unset.
        String[] ids = id.split("#", -1);
        if(ids.length == 2){
            caches.setAppId(ids[0]);
            caches.setUserId(ids[1]);
        }

        // The date is read as a long whether or not the id could be split, so a malformed id still
        // gives an object with its synchronization date.
        caches.setSynchronizationDate(cursor.getLong(cursor.getColumnIndex("synchronization_date")));

        return caches;
    }

    public IApplicationCaches newApplicationCache(){
        return new CloudApplicationCachesRepository.ApplicationCacheItem();
    }
}
