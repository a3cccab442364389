/*
 * Holds two observable values of a document's status, whether its resources are available and
 * their progress as an integer percentage, on top of the state kept by Status. Each setter stores
 * the new value, then fires a property change named after the matching Properties constant with
 * the old and new values, so listeners read the stored value when notified.
 */
package com.ralvavan.dp.reader.model;

/**
 * Status of the whole document: whether its resources are all on disk, with the progress in %.
 */
public class AVEDocumentStatus extends Status {
    private static final long serialVersionUID = 1L;

    public enum Properties {
        RESOURCESPROGRESS, RESOURCESAVAILABLE
    }

    /**
     * A new status reads as complete, available at 100 percent, until a setter says otherwise.
     */
    private boolean resourcesAvailable = true;
    private int resourcesProgress = 100;

    public boolean isResourcesAvailable() {
        return resourcesAvailable;
    }

    public void setResourcesAvailable(boolean resourcesAvailable) {
        boolean old = this.resourcesAvailable;
        this.resourcesAvailable = resourcesAvailable;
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
}
