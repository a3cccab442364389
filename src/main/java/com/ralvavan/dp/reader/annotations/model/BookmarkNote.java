/*
 * A BookmarkBase row stored in the BookmarkNote table, with extra text and date columns; date
 * starts as the time the object is constructed.
 */
package com.ralvavan.dp.reader.annotations.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * The class for managing bookmark notes in the database.
 */
@DatabaseTable(tableName = "BookmarkNote")
public class BookmarkNote extends BookmarkBase {

    @DatabaseField(columnName = "text")
    protected String text;

    @DatabaseField(columnName = "date")
    protected Date date = new Date();

    public BookmarkNote() {
        super();
    }

    public String getText() {
        return text;
    }
}
