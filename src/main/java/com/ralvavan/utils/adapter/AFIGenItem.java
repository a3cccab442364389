package com.ralvavan.utils.adapter;

/**
 * A view that an {@link AFGenAdapter} can build and bind: the adapter hands it the model of the row
 * it shows.
 */
public interface AFIGenItem {

    /**
     * Shows the given model; called each time the view is bound to a row, including recycled views.
     */
    public void updateModel(Object model);
}
