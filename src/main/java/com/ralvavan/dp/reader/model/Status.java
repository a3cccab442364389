/*
 * Holds a model object's load state and memory size, and tells java.beans listeners each time
 * either setter runs. Every listener method and setter goes through getPropertyChangeSupport,
 * which creates the support object on first use, so none of them needs an earlier setup call.
 */
package com.ralvavan.dp.reader.model;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.Serializable;

/**
 * Load state of a model object (a layout element description, a page, the document). Listeners
 * registered under a property name hear that property's changes.
 */
public class Status implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum LoadState {
        None, Loading, Loaded
    }

    /**
     * Setters fire under these constants' toString text, e.g. "STATE", so that is the name to pass
     * to the named listener methods.
     */
    public enum Properties {
        STATE, MEMORYSIZE
    }

    /**
     * Subclasses should reach it through getPropertyChangeSupport, because it is null until first
     * use and after deserialization.
     */
    protected transient PropertyChangeSupport propertyChangeSupport;

    private LoadState state = LoadState.None;
    /**
     * Starts at 0 until setMemorySize runs.
     */
    private long memorySize;

    protected PropertyChangeSupport getPropertyChangeSupport() {
        // Rebuilt lazily, as it isn't serialized with the description that carries this status.
        if (propertyChangeSupport == null) {
            propertyChangeSupport = new PropertyChangeSupport(this);
        }
        return propertyChangeSupport;
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        getPropertyChangeSupport().addPropertyChangeListener(listener);
    }

    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        getPropertyChangeSupport().addPropertyChangeListener(propertyName, listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        getPropertyChangeSupport().removePropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        getPropertyChangeSupport().removePropertyChangeListener(propertyName, listener);
    }

    public LoadState getState() {
        return state;
    }

    public void setState(LoadState state) {
        LoadState oldState = this.state;
        this.state = state;
        // PropertyChangeSupport fires nothing when the old and new values are equal and non-null,
        // so setting the current state again notifies nobody.
        getPropertyChangeSupport().firePropertyChange(Properties.STATE.toString(), oldState, state);
    }

    public long getMemorySize() {
        return memorySize;
    }

    public void setMemorySize(long memorySize) {
        long oldSize = this.memorySize;
        this.memorySize = memorySize;
        // Both longs are boxed to Long here, so an unchanged size, e.g. 0 to 0, sends no event.
        getPropertyChangeSupport().firePropertyChange(Properties.MEMORYSIZE.toString(), oldSize, memorySize);
    }
}
