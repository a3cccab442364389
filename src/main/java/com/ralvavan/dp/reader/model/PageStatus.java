/*
 * Extends Status with page-level values. Each setter fires a change through the inherited property
 * change support, named after its Properties constant. The defaults say the resources are present
 * at 100 %, so a page with nothing to fetch reads as ready. Page's element listener is what calls
 * setNbLELoaded.
 */
package com.ralvavan.dp.reader.model;

/**
 * Status of a page: whether its resources are on disk yet (with the download progress in %), and
 * how many of its layout elements are loaded.
 */
public class PageStatus extends Status {
    private static final long serialVersionUID = 1L;

    public enum Properties {
        RESOURCESPROGRESS, RESOURCESAVAILABLE, NBLELOADED
    }

    private boolean resourcesAvailable = true;
    private int resourcesProgress = 100;
    private int nbLELoaded;

    public boolean isResourcesAvailable() {
        return resourcesAvailable;
    }

    public void setResourcesAvailable(boolean resourcesAvailable) {
        boolean old = this.resourcesAvailable;
        this.resourcesAvailable = resourcesAvailable;
        // The boolean and int overloads of firePropertyChange do nothing when the value is
        // unchanged, so listeners see only real changes.
        getPropertyChangeSupport().firePropertyChange(Properties.RESOURCESAVAILABLE.toString(), old, resourcesAvailable);
    }

    public int getResourcesProgress() {
        return resourcesProgress;
    }

    public void setResourcesProgress(int resourcesProgress) {
        int old = this.resourcesProgress;
        this.resourcesProgress = resourcesProgress;
        getPropertyChangeSupport().firePropertyChange(Properties.RESOURCESPROGRESS.toString(), old, resourcesProgress);
    }

    public int getNbLELoaded() {
        return nbLELoaded;
    }

    public void setNbLELoaded(int nbLELoaded) {
        int old = this.nbLELoaded;
        this.nbLELoaded = nbLELoaded;
        getPropertyChangeSupport().firePropertyChange(Properties.NBLELOADED.toString(), old, nbLELoaded);
    }
}
