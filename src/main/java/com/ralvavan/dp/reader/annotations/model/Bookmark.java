/*
 * Maps BookmarkBase's fields to the Bookmark table without adding any.
 */
package com.ralvavan.dp.reader.annotations.model;

import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "Bookmark")
public class Bookmark extends BookmarkBase {

}
