/*
 * Adds to the inherited hidden-things description a single string, diffCountReference, that is
 * null until set and returned unchanged.
 */
package com.ralvavan.dp.reader.model.layoutelements;

/**
 * Spot the differences between two sub-layouts; the id of the element that shows the count found.
 */
public class LESpotDifferencesDescription extends LEWithHiddenThingsDescription {
    private static final long serialVersionUID = 1L;

    private String diffCountReference;

    public String getDiffCountReference() {
        return diffCountReference;
    }

    public void setDiffCountReference(String diffCountReference) {
        this.diffCountReference = diffCountReference;
    }
}
