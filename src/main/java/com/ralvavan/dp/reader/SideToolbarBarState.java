/*
 * State showing only the guided navigation detector bar, through sideToolbarVisible. A tap or
 * search request opens the menu, a navigation request moves to searchState, and closing the
 * detector bar or dismissing bars returns to idle.
 */
package com.ralvavan.dp.reader;

/**
 * Guided navigation detector bar is visible
 */
class SideToolbarBarState extends ReaderBarsController.BarState {

    final ReaderBarsController controller;

    SideToolbarBarState(ReaderBarsController controller, ReaderBarsController owner) {
        controller.super(owner);
        this.controller = controller;

        primaryVisible = false;
        browseVisible = false;
        secondaryVisible = false;
        // This is the only state that sets this flag, which updateBarViews maps to the detector
        // bar, not to the side toolbar panel.
        sideToolbarVisible = true;

        tocVisible = false;
        searchVisible = false;
        sideToolbarPinned = false;

        annotationVisible = false;
    }

    @Override
    public void onAnnotationRequested() {
        transitionTo(controller.searchState);
    }

    @Override
    public void onTapped() {
        onSearchRequested();
    }

    @Override
    public void onSearchRequested() {
        transitionTo(controller.menuState);
    }

    @Override
    public void onSideToolbarClosed() {
        transitionTo(controller.idleState);
    }

    @Override
    public void dismissBars() {
        transitionTo(controller.idleState);
    }
}
