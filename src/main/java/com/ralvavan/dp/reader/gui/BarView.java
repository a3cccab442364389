package com.ralvavan.dp.reader.gui;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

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

    /** Adds a button with that label, white on the bar, sharing the bar's width with the others. */
    protected Button addButton(int label, OnClickListener onClick) {
        Button button = new Button(getContext());
        button.setText(label);
        button.setTextColor(Color.WHITE);
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setOnClickListener(onClick);
        addView(button, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        return button;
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
