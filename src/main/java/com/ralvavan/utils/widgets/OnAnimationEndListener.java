/*
 * Callback pair for the end of a view's appear or disappear animation; each callback is given the
 * view.
 */
package com.ralvavan.utils.widgets;

import android.view.View;

/**
 * Told when a view has finished appearing or disappearing.
 */
public interface OnAnimationEndListener {

    public void onFinishedAppear(View view);

    public void onFinishedDisappear(View view);
}
