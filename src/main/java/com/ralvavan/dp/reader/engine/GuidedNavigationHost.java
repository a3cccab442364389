/*
 * Callbacks an action uses to show, hide or toggle the reader's side toolbar.
 */
package com.ralvavan.dp.reader.engine;

/**
 * The reader UI that shows the side toolbar, told by the action of the same name.
 */
public interface GuidedNavigationHost {

    void setSideToolbarVisibility(boolean visible, boolean animated);

    void toggleSideToolbar();
}
