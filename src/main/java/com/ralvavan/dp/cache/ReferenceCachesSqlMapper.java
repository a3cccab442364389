/*
 * Maps reference cache records between IReferenceCaches objects and SQLite rows. On write it
 * stores a composite id column built by buildId alongside separate app_id, user_id, ref_id and
 * modification_date columns. On read it rebuilds a ReferenceCacheRepository.ReferenceCache from
 * those separate columns only and never parses the id. getId and the save values share buildId, so
 * a row's id matches the id used to look it up.
 */
package com.ralvavan.dp.cache;

import android.content.ContentValues;
import android.database.Cursor;

import com.ralvavan.dp.reader.model.annotations.IReferenceCaches;
import com.ralvavan.utils.dao.ISqlMapper;

public class ReferenceCachesSqlMapper implements ISqlMapper {


    /**
     * Key format : appId#userId#refId
     */
    @Override
    public String getId(Object object) {
        IReferenceCaches cachesToConvert = (IReferenceCaches) object;
        return buildId(cachesToConvert);
    }

    /**
     * Convert a {@link com.ralvavan.dp.reader.model.annotations.IReferenceCaches} to a {@link ContentValues}
     */
    @Override

    public ContentValues createSaveValues(Object object) {
        IReferenceCaches cache = (IReferenceCaches) object;
        return toContentValues(cache);
    }


    /**
     * Key format : appId#userId#refId
     */
    public ContentValues toContentValues(IReferenceCaches referenceCaches){
        ContentValues values = new ContentValues();

        // The composite id repeats the three separate columns below, so changing buildId or those
        // column values on their own would make the id and the columns disagree.
        values.put("id", buildId(referenceCaches));
        values.put("app_id", referenceCaches.getAppId());
        values.put("user_id", referenceCaches.getUserId());
        values.put("ref_id", referenceCaches.getRefId());
        values.put("modification_date",referenceCaches.getModificationDate());

        return values;
    }

    /**
     * Key format : appId#userId#refId
     */
    public String buildId(IReferenceCaches caches){
        // Null parts become the text "null", e.g. appId "a1", userId "u7" and refId "r2" give
        // "a1#u7#r2".
        return caches.getAppId() + "#" + caches.getUserId() + "#" + caches.getRefId();
    }



    /**
     * Convert a {@link Cursor} to a {@link com.ralvavan.dp.reader.model.annotations.IReferenceCaches}
     */
    @Override
    public Object convert(Object object) {
        Cursor cursor = (Cursor) object;
        return fromCursor(cursor);
    }

    @Override
    public Object create() {
        return newReferenceCache();
    }

    /**
     * The id column is not read here; every field comes from its own column, so the object is
     * complete only when app_id, user_id and ref_id are filled in the row.
     */
    public IReferenceCaches fromCursor(Cursor cursor){
        IReferenceCaches caches = new ReferenceCacheRepository.ReferenceCache();

        caches.setAppId(cursor.getString(cursor.getColumnIndex("app_id")));
        caches.setUserId(cursor.getString(cursor.getColumnIndex("user_id")));
        caches.setRefId(cursor.getString(cursor.getColumnIndex("ref_id")));
        caches.setModificationDate(cursor.getLong(cursor.getColumnIndex("modification_date")));

        return caches;
    }

    public IReferenceCaches newReferenceCache(){
        return new ReferenceCacheRepository.ReferenceCache();
    }
}
