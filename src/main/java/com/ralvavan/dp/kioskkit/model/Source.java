/*
 * ORMLite entity for one source of an issue, built from a SourceInfo together with the owning
 * Issue. Its issue foreign field is what fills that issue's sources collection. Type and kind are
 * stored as the SourceInfo enums, the id is the primary key, and only the url can be replaced
 * after construction.
 */
package com.ralvavan.dp.kioskkit.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.ralvavan.dp.connection.model.SourceInfo;

/**
 * A source of a cached issue: the package of its content or of its preview.
 */
@DatabaseTable(tableName = Source.TABLE_NAME)
public class Source {

    public static final String TABLE_NAME = "source";
    public static final String ID = "id";

    @DatabaseField(id = true, columnName = ID)
    private String id;

    /**
     * Not auto-refreshed: a Source read from the database carries an Issue holding only its id.
     */
    @DatabaseField(foreign = true)
    private Issue issue;

    @DatabaseField
    private String url;

    @DatabaseField
    private SourceInfo.SourceType type;

    @DatabaseField
    private SourceInfo.SourceKind kind;

    public Source() {
    }

    public Source(Issue issue, SourceInfo sourceInfo) {
        this.id = sourceInfo.getId();
        this.issue = issue;
        this.url = sourceInfo.getUrl();
        this.type = sourceInfo.getType();
        this.kind = sourceInfo.getKind();
    }

    /**
     * @return the source's id, its zave id
     */
    public String getId() {
        return this.id;
    }

    public String getUrl() {
        return this.url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public SourceInfo.SourceType getType() {
        return this.type;
    }

    public SourceInfo.SourceKind getKind() {
        return this.kind;
    }
}
