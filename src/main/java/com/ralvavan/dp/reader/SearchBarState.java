/*
 * State showing only the guided navigation bar, through secondaryVisible. A tap or search request
 * opens the menu, a detector request moves to sideToolbarState, and closing the navigation bar or
 * dismissing bars returns to idle.
 */
package com.ralvavan.dp.reader;

/**
 * Guided navigation bar is visible
 */
class SearchBarState extends ReaderBarsController.BarState {

    final ReaderBarsController controller;

    SearchBarState(ReaderBarsController controller, ReaderBarsController owner) {
        controller.super(owner);
        this.controller = controller;

        primaryVisible = false;
        browseVisible = false;
        sideToolbarVisible = false;
        // This is the only state that sets secondaryVisible, so updateBarViews adds the navigation
        // bar only here.
        secondaryVisible = true;

        tocVisible = false;
        searchVisible = false;
        sideToolbarPinned = false;

        annotationVisible = false;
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
    public void onSideToolbarRequested() {
        transitionTo(controller.sideToolbarState);
    }

    @Override
    public void onAnnotationClosed() {
        transitionTo(controller.idleState);
    }

    @Override
    public void dismissBars() {
        transitionTo(controller.idleState);
    }
}
