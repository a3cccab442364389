/*
 * Adds to IMapper an object's id, the ContentValues written on save, and a fresh model object.
 */
package com.ralvavan.utils.dao;

import android.content.ContentValues;

/**
 * Maps model objects to SQLite rows.
 */
public interface ISqlMapper extends IMapper {

    String getId(Object object);

    ContentValues createSaveValues(Object object);

    Object create();
}
