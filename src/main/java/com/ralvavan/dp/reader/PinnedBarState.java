/*
 * State in which only the side toolbar panel is pinned open. Closing it or dismissing bars returns
 * to idle, while taps and search requests open the menu state and a navigation request opens
 * searchState.
 */
package com.ralvavan.dp.reader;

/**
 * Side toolbar is visible
 */
class PinnedBarState extends ReaderBarsController.BarState {

    final ReaderBarsController controller;

    PinnedBarState(ReaderBarsController controller, ReaderBarsController owner) {
        controller.super(owner);
        this.controller = controller;

        primaryVisible = false;
        browseVisible = false;
        secondaryVisible = false;
        sideToolbarVisible = false;

        tocVisible = false;
        searchVisible = false;
        // menuVisible and annotationVisible keep their false field defaults.
        sideToolbarPinned = true;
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
