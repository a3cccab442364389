package com.ralvavan.dp.reader.gui;

import android.content.Context;
import android.view.View;

import com.ralvavan.utils.DisplayStateType;
import com.ralvavan.utils.widgets.OnAnimationEndListener;
import com.ralvavan.utils.widgets.RemoveableLinearLayout;

/**
 * A bar of the reader: it fades in when it is put on screen and fades out before it leaves, and
 * tells where it stands ({@link #getDisplayStateType()}): REMOVED off screen, ADDING while it
 * fades in, ADDED on screen, REMOVING while it fades out.
 */
public abstract class BarView extends RemoveableLinearLayout implements OnAnimationEndListener {

    private DisplayStateType displayStateType = DisplayStateType.REMOVED;

    public BarView(Context context) {
        super(context);
        setOnAnimationEnd(this);
    }

    public DisplayStateType getDisplayStateType() {
        return displayStateType;
    }

    @Override
    protected void onAttachedToWindow() {
        displayStateType = DisplayStateType.ADDING;
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        displayStateType = DisplayStateType.REMOVED;
    }

    @Override
    public void removeFromParentView() {
        if (getParent() != null && getWindowToken() != null) {
            displayStateType = DisplayStateType.REMOVING;
        }
        super.removeFromParentView();
    }

    @Override
    public void onFinishedAppear(View view) {
        if (displayStateType == DisplayStateType.ADDING) {
            displayStateType = DisplayStateType.ADDED;
        }
    }

    @Override
    public void onFinishedDisappear(View view) {
        displayStateType = DisplayStateType.REMOVED;
    }
}
