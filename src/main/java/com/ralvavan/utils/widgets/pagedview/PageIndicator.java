/*
 * Builds one ImageView per page into this LinearLayout and marks the current page through the
 * view's selected state, so the drawable alone decides how each dot looks. setDotCount rebuilds
 * every dot and reapplies the remembered active index. setDotDrawable triggers the same rebuild
 * with the new drawable at the current count. A custom drawable is turned into a new Drawable for
 * each dot through its constant state, because one instance cannot show different states in two
 * views.
 */
package com.ralvavan.utils.widgets.pagedview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * A row (or column) of dots, one per page, the dot of the current page shown selected. The dot
 * drawable gets the selected state for the active dot; by default it is a white dot, grey when not
 * selected.
 */
public class PageIndicator extends LinearLayout {

    private static final int DOT_SIZE_DP = 8;
    private static final int DOT_MARGIN_DP = 3;

    private Drawable _dotDrawable;
    private int _activeDot = 0;

    public PageIndicator(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
    }

    public void setDotDrawable(Drawable dotDrawable) {
        _dotDrawable = dotDrawable;
        // Rebuilds with the current number of dots; with none yet, nothing appears until
        // setDotCount is called.
        setDotCount(getChildCount());
    }

    /** Shows that many dots. */
    public void setDotCount(int count) {
        removeAllViews();
        int size = dips(DOT_SIZE_DP);
        int margin = dips(DOT_MARGIN_DP);
        for (int i = 0; i < count; i++) {
            ImageView dot = new ImageView(getContext());
            Drawable drawable = _dotDrawable != null ? _dotDrawable.getConstantState().newDrawable(getResources()) : defaultDot(size);
            dot.setImageDrawable(drawable);
            // A custom drawable sizes its dot by its own intrinsic size, while the default oval
            // gets a fixed 8 dp box.
            LayoutParams params = _dotDrawable != null ? new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
                    : new LayoutParams(size, size);
            params.setMargins(margin, margin, margin, margin);
            addView(dot, params);
        }
        // New dots start unselected; reapplying the saved index keeps the current page marked
        // across a rebuild.
        setActiveDot(_activeDot);
    }

    /** Selects the dot of that page (none when out of range). */
    public void setActiveDot(int index) {
        // Stored even when out of range, so a later setDotCount with more dots selects it.
        _activeDot = index;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == index);
        }
    }

    private Drawable defaultDot(int size) {
        StateListDrawable dot = new StateListDrawable();
        dot.addState(new int[]{android.R.attr.state_selected}, oval(Color.WHITE, size));
        // The empty state set matches every state, so it must come after the selected entry, since
        // StateListDrawable picks the first match.
        dot.addState(new int[0], oval(Color.GRAY, size));
        return dot;
    }

    private static Drawable oval(int color, int size) {
        ShapeDrawable oval = new ShapeDrawable(new OvalShape());
        oval.getPaint().setColor(color);
        oval.setIntrinsicWidth(size);
        oval.setIntrinsicHeight(size);
        return oval;
    }

    private int dips(int dips) {
        // For example, 8 dp at a density of 2 gives 16 px; the cast drops any fraction.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dips, getResources().getDisplayMetrics());
    }
}
