/*
 * Adds three string references to other elements on top of the hidden-things description: one for
 * the found count, one for the current item's title and one for its model. This class only stores
 * them.
 */
package com.ralvavan.dp.reader.model.layoutelements;

/**
 * Hide and seek: the items are played one by one; the ids of the elements that show the count
 * found, the item's title and its model.
 */
public class LEHideAndSeekDescription extends LEWithHiddenThingsDescription {
    private static final long serialVersionUID = 1L;

    /**
     * Each reference is null until its setter runs.
     */
    private String spotCountReference;
    private String spotTitleReference;
    private String modelReference;

    public String getSpotCountReference() {
        return spotCountReference;
    }

    public void setSpotCountReference(String spotCountReference) {
        this.spotCountReference = spotCountReference;
    }

    public String getSpotTitleReference() {
        return spotTitleReference;
    }

    public void setSpotTitleReference(String spotTitleReference) {
        this.spotTitleReference = spotTitleReference;
    }

    public String getModelReference() {
        return modelReference;
    }

    public void setModelReference(String modelReference) {
        this.modelReference = modelReference;
    }
}
