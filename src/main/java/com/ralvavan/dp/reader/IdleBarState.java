/*
 * Starting state of the bar state machine, with every visibility flag false. A tap or search
 * request moves to menuState, and the guided navigation requests move to the states that show the
 * navigation or detector bar.
 */
package com.ralvavan.dp.reader;

/**
 * All bars are hidden
 */
class IdleBarState extends ReaderBarsController.BarState {

    final ReaderBarsController controller;

    IdleBarState(ReaderBarsController controller, ReaderBarsController owner) {
        // The qualified super call makes controller the enclosing instance of the inner BarState.
        controller.super(owner);
        this.controller = controller;

        primaryVisible = false;
        browseVisible = false;
        secondaryVisible = false;
        sideToolbarVisible = false;

        tocVisible = false;
        searchVisible = false;
        sideToolbarPinned = false;

        menuVisible = false;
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
    public void onAnnotationRequested() {
        transitionTo(controller.searchState);
    }
}
