/*
 * Holds the place of a description that no specific element handles. It reports its content as
 * loaded at once, has no lifecycle work and no gesture handler. Everything else, including the
 * actions aimed at it, is left to LayoutElement.
 */
package com.ralvavan.dp.reader.layoutelements;

import android.content.Context;

import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.Status;

/**
 * The element of a description no other element shows: it holds its place on the page, shows
 * nothing and takes no gesture, but still takes the actions aimed at it (show/hide, animation).
 */
public class LEDefault extends LayoutElement<LayoutElementDescription> {

    public LEDefault(Context context) {
        super(context);
    }

    /**
     * The state is set straight away, so anything waiting for this element's content is never kept
     * waiting.
     */
    @Override
    public void onPreload() {
        // Nothing to load.
        setLoadContentState(Status.LoadState.Loaded);
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onLoad() {
    }

    @Override
    public void onUnload() {
    }

    @Override
    public void onDestroy() {
    }

    /**
     * Null means the element has no gesture handler, so no touch reaches it.
     */
    @Override
    public LayoutElementGestureHandler<?> getEventWellListener() {
        return null;
    }
}
