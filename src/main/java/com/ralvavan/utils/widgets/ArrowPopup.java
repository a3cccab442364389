/*
 * Shows content in a PopupWindow laid out as a vertical stack: an upward arrow, the rounded
 * content box, then a downward arrow. show measures that stack against the screen, picks the side
 * of the anchor with room and keeps only the matching arrow visible. It then centers the popup on
 * the anchor within the screen edges and shifts the arrow to point at the anchor's middle.
 * setContentView is redirected into the box, so the arrows stay around whatever content is given.
 */
package com.ralvavan.utils.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

/**
 * A popup window whose content sits in a rounded box with an arrow pointing at the view it is
 * shown for: below that view when there is room, else above it. Subclasses put their views in
 * {@link #_containerLayout}; others give the content with {@link #setContentView(View)}.
 */
public class ArrowPopup extends PopupWindow {

    /**
     * Arrow size in dp. Both arrows share it, so measuring with either one visible gives the same
     * height.
     */
    private static final int ARROW_WIDTH_DP = 20;
    private static final int ARROW_HEIGHT_DP = 10;
    /**
     * The arrows are painted in the box's color so they look like part of it.
     */
    private static final int BOX_COLOR = Color.argb(230, 30, 30, 30);

    private final Context _context;
    /** Holds the content of the popup. */
    protected FrameLayout _containerLayout;
    /**
     * The stack set as the window's real content, and the view that show measures.
     */
    private final LinearLayout _rootLayout;
    private final ImageView _arrowUp;
    private final ImageView _arrowDown;

    public ArrowPopup(Context context) {
        this(context, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /** A popup of that width in pixels. */
    public ArrowPopup(Context context, int width) {
        super(context);
        _context = context;

        _arrowUp = createArrow(true);
        _arrowDown = createArrow(false);

        _containerLayout = new FrameLayout(context);
        GradientDrawable box = new GradientDrawable();
        box.setColor(BOX_COLOR);
        box.setCornerRadius(dips(6));
        _containerLayout.setBackground(box);
        int padding = dips(4);
        _containerLayout.setPadding(padding, padding, padding, padding);

        _rootLayout = new LinearLayout(context);
        _rootLayout.setOrientation(LinearLayout.VERTICAL);
        _rootLayout.addView(_arrowUp, new LinearLayout.LayoutParams(dips(ARROW_WIDTH_DP), dips(ARROW_HEIGHT_DP)));
        // A fixed popup width makes the box fill it; with WRAP_CONTENT the box takes its content's
        // width.
        _rootLayout.addView(_containerLayout, new LinearLayout.LayoutParams(
                width == ViewGroup.LayoutParams.WRAP_CONTENT ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        _rootLayout.addView(_arrowDown, new LinearLayout.LayoutParams(dips(ARROW_WIDTH_DP), dips(ARROW_HEIGHT_DP)));
        // Calls the superclass directly, bypassing the override below, which would otherwise put
        // the root inside its own box.
        super.setContentView(_rootLayout);

        setWidth(width);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setOutsideTouchable(true);
        // a background lets a touch outside the popup dismiss it
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public Context getContext() {
        return _context;
    }

    /** Shows this view as the content of the popup. */
    @Override
    public void setContentView(View contentView) {
        // PopupWindow's constructor runs before the fields are set
        if (_containerLayout == null) {
            // Until the box exists, the view is handed to PopupWindow as it is.
            super.setContentView(contentView);
            return;
        }
        // Replaces rather than adds: any earlier content leaves the box, and null just empties it.
        _containerLayout.removeAllViews();
        if (contentView != null) {
            _containerLayout.addView(contentView);
        }
    }

    /** Shows the popup with its arrow pointing at the anchor (moves it there when shown already). */
    public void show(View anchor) {
        int[] location = new int[2];
        // The anchor's bounds in screen pixels, compared below against the display size.
        anchor.getLocationOnScreen(location);
        Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(), location[1] + anchor.getHeight());
        DisplayMetrics metrics = _context.getResources().getDisplayMetrics();

        // A fixed width is measured exactly; WRAP_CONTENT, a negative value, is measured up to the
        // screen width.
        int widthSpec = getWidth() > 0 ? View.MeasureSpec.makeMeasureSpec(getWidth(), View.MeasureSpec.EXACTLY)
                : View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.AT_MOST);
        // Measured with the up arrow shown; the down arrow has the same size, so the height holds
        // for either side.
        _arrowUp.setVisibility(View.VISIBLE);
        _arrowDown.setVisibility(View.GONE);
        _rootLayout.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.AT_MOST));
        int popupWidth = _rootLayout.getMeasuredWidth();
        int popupHeight = _rootLayout.getMeasuredHeight();

        // The popup goes below when it fits under the anchor, or when it would not fit above
        // either. On a 1920 px screen, an anchor spanning 1650 to 1700 with a 300 px popup goes
        // above at y 1350, since 1700 + 300 = 2000 > 1920 and 1650 ≥ 300.
        boolean below = anchorRect.bottom + popupHeight <= metrics.heightPixels || anchorRect.top < popupHeight;
        _arrowUp.setVisibility(below ? View.VISIBLE : View.GONE);
        _arrowDown.setVisibility(below ? View.GONE : View.VISIBLE);
        int y = below ? anchorRect.bottom : anchorRect.top - popupHeight;
        // Centered on the anchor but kept on screen: an anchor center of 50 with a popup width of
        // 400 gives 50 − 200 = −150, clamped to 0.
        int x = Math.max(0, Math.min(metrics.widthPixels - popupWidth, anchorRect.centerX() - popupWidth / 2));

        // the arrow points at the middle of the anchor
        ImageView arrow = below ? _arrowUp : _arrowDown;
        LinearLayout.LayoutParams arrowParams = (LinearLayout.LayoutParams) arrow.getLayoutParams();
        // The left margin puts the arrow's middle at the anchor's center, kept inside the popup.
        // With a 40 px arrow, center 50 and x 0, the margin is 50 − 0 − 20 = 30.
        arrowParams.leftMargin = Math.max(0, Math.min(popupWidth - arrowParams.width, anchorRect.centerX() - x - arrowParams.width / 2));
        arrow.setLayoutParams(arrowParams);

        if (isShowing()) {
            // If already shown, the popup just moves to the new place; -1 keeps its current width
            // and height.
            update(x, y, -1, -1);
        } else {
            showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
        }
    }

    private ImageView createArrow(boolean up) {
        // The triangle is drawn in pixels, pointing up or down, at the arrow's layout size; FIT_XY
        // stretches it to the view's actual bounds.
        float w = dips(ARROW_WIDTH_DP), h = dips(ARROW_HEIGHT_DP);
        Path path = new Path();
        if (up) {
            path.moveTo(0, h);
            path.lineTo(w / 2, 0);
            path.lineTo(w, h);
        } else {
            path.moveTo(0, 0);
            path.lineTo(w / 2, h);
            path.lineTo(w, 0);
        }
        path.close();
        ShapeDrawable triangle = new ShapeDrawable(new PathShape(path, w, h));
        triangle.getPaint().setColor(BOX_COLOR);
        ImageView arrow = new ImageView(_context);
        arrow.setImageDrawable(triangle);
        arrow.setScaleType(ImageView.ScaleType.FIT_XY);
        return arrow;
    }

    private int dips(int dips) {
        // Converts dp to whole pixels, truncating: 6 dp at density 2 is 12 px, and 5 dp at density
        // 1.5 is 7 px (7.5 truncated).
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dips, _context.getResources().getDisplayMetrics());
    }
}
