/*
 * State in which the menu bar and browse bar are shown. It is the only state that acts on
 * returnToDefault and on the toc, search, annotation and debug show and hide hooks. Those hooks
 * only change flags and the auto-hide timer, and the controller calls updateBarViews afterwards to
 * apply them. A tap leaves the menu for the navigation or detector state it was opened from, or
 * for idle.
 */
package com.ralvavan.dp.reader;

/**
 * Primary + Browse are visible
 */
class MenuBarState extends ReaderBarsController.BarState {

    final ReaderBarsController controller;

    MenuBarState(ReaderBarsController controller, ReaderBarsController owner) {
        controller.super(owner);
        this.controller = controller;

        primaryVisible = true;
        browseVisible = true;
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
        returnToDefault();
    }

    @Override
    public void onAnnotationRequested() {
        transitionTo(controller.searchState);
    }

    @Override
    public void onAnnotationClosed() {
        // Forget the previous state if it is the guided navigation bar state
        if (previousState == controller.searchState) {
            // Without this, the next returnToDefault would reopen the navigation bar state that
            // was just closed.
            previousState = null;
        }
    }

    @Override
    public void onSideToolbarRequested() {
        transitionTo(controller.sideToolbarState);
    }

    @Override
    public void onSideToolbarClosed() {
        // Forget the previous state if it is the detector bar state
        if (previousState == controller.sideToolbarState) {
            previousState = null;
        }
    }

    /**
     * Example: idle, tap, menu, tap returns to idle because menuState.previousState is idleState;
     * from searchState a tap reaches the menu and a second tap goes back to searchState.
     */
    @Override
    public void returnToDefault() {
        hideToc();
        hideSearch();

        if (previousState == controller.sideToolbarState || previousState == controller.searchState) {
            transitionTo(previousState);
        } else {
            transitionTo(controller.idleState);
        }
    }

    @Override
    public void dismissBars() {
        hideToc();
        hideSearch();
        // Unlike returnToDefault, this also clears the debug flag and always ends in idle,
        // whatever the previous state was.
        hideMenu();
        transitionTo(controller.idleState);
    }

    @Override
    public void showToc() {
        //  Hide the other elements
        hideSearch();
        hideMenu();

        tocVisible = true;
        // An open panel stops the 3 second auto-hide, and each hide hook schedules it again.
        controller.cancelAutoHide();
    }
    @Override
    public void hideToc() {
        tocVisible = false;
        controller.scheduleAutoHide();
    }

    @Override
    public void showSearch() {
        hideToc();
        hideMenu();

        searchVisible = true;
        controller.cancelAutoHide();
    }

    @Override
    public void showAnnotation() {
        hideToc();
        annotationVisible = true;
        controller.cancelAutoHide();
    }

    @Override
    public void hideAnnotation() {
        annotationVisible = false;
        if (controller.annotationBar != null) {
            controller.annotationBar.hide();
        }
        controller.scheduleAutoHide();
    }

    @Override
    public void hideSearch() {

        searchVisible = false;
        if (controller.searchBar != null) {
            controller.searchBar.hide();
        }
        controller.scheduleAutoHide();
    }

    @Override
    public void showMenu() {
        hideToc();
        hideSearch();
        menuVisible = true;
        controller.cancelAutoHide();
    }

    @Override
    public void hideMenu() {
        menuVisible = false;
        controller.scheduleAutoHide();
    }
}
