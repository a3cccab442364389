package com.ralvavan.dp.reader.glasspane;

/**
 * Asks the reader's bars, through DispatchListenersManager, to show, hide or toggle the search panel.
 */
public interface OnSearchRequest {

    void setSearchVisibility(boolean visible, boolean animated);

    void toggleSearch();
}
