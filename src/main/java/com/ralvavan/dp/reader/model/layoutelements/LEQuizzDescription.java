/*
 * Holds a quiz's field ids, its activity id, name and description, and an auto-save flag as plain
 * bean fields; nothing here validates them or ties them together.
 */
package com.ralvavan.dp.reader.model.layoutelements;

import com.ralvavan.dp.reader.model.LayoutElementDescription;

import java.util.ArrayList;
import java.util.List;

/**
 * A quiz: the ids of its fields, the activity it reports as (id, name, description), and whether
 * its answers are saved by themselves.
 */
public class LEQuizzDescription extends LayoutElementDescription {
    private static final long serialVersionUID = 1L;

    /**
     * Created empty and filled through the live list the getter returns; ids keep the order they
     * were added in, and duplicates are kept.
     */
    private List<String> layoutElementIds = new ArrayList<String>();
    /**
     * The three activity strings stay null until set and are returned unchanged.
     */
    private String activityId;
    private String activityName;
    private String activityDescription;
    /**
     * Starts false until setAutoSaved is called.
     */
    private boolean autoSaved;

    public List<String> getLayoutElementIds() {
        return layoutElementIds;
    }

    public String getActivityId() {
        return activityId;
    }

    public void setActivityId(String activityId) {
        this.activityId = activityId;
    }

    public String getActivityName() {
        return activityName;
    }

    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }

    public String getActivityDescription() {
        return activityDescription;
    }

    public void setActivityDescription(String activityDescription) {
        this.activityDescription = activityDescription;
    }

    public boolean isAutoSaved() {
        return autoSaved;
    }

    public void setAutoSaved(boolean autoSaved) {
        this.autoSaved = autoSaved;
    }
}
