package com.ralvavan.dp.reader.layoutelements.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvavan.dp.reader.engine.EngineResources;
import com.ralvavan.utils.DeviceUtils;

/**
 * The Class MapMarkerInfoWindow.
 */
public class MapMarkerInfoWindow extends LinearLayout {
    /**
     * The title view.
     */
    private TextView titleView;

    /**
     * The sub title view.
     */
    private TextView subTitleView;

    /**
     * The display size.
     */
    private Point displaySize;

    /**
     * The content width.
     */
    private int contentWidth;

    /**
     * Whether the info window uses the bubble background.
     */
    private boolean hasBubble;

    public MapMarkerInfoWindow(Context context) {
        super(context);
        setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // White background by default; the bubble drawable replaces it at size change when
        // requested.
        setBackgroundColor(Color.WHITE);
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER);

        hasBubble = false;
        initViews();
    }

    /**
     * Inits the views.
     */
    private void initViews() {
        displaySize = DeviceUtils.getDisplaySize(getContext());
        titleView = new TextView(getContext());
        subTitleView = new TextView(getContext());
    }


    /**
     * Sets the marker title.
     *
     * @param markerTitle the marker title
     */
    private void setMarkerTitle(String markerTitle) {
        Paint paint = titleView.getPaint();

        titleView.setMaxLines(1);
        titleView.setGravity(Gravity.CENTER);
        titleView.setMaxWidth(displaySize.x / 2);
        // Minimum width is the measured text width plus 80 pixels.
        titleView.setMinWidth((int) paint.measureText(markerTitle) + 80);
        titleView.setText(markerTitle);
        titleView.setTextColor(Color.BLACK);
        titleView.setPadding(5, 5, 5, 5);

        this.addView(titleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Sets the marker sub title.
     *
     * @param markerSubTitle the marker sub title
     */
    private void setMarkerSubTitle(String markerSubTitle) {
        subTitleView.setGravity(Gravity.LEFT);
        subTitleView.setMaxWidth(displaySize.x / 2);
        // The title width is 0 until layout, so this minimum is usually 0 when set.
        subTitleView.setMinWidth(titleView.getWidth());
        subTitleView.setText(markerSubTitle);
        subTitleView.setTextColor(Color.DKGRAY);
        subTitleView.setPadding(5, 5, 5, 5);

        // Each call adds the view again; calling setMarkers twice on one instance adds the same
        // child twice, which Android rejects.
        this.addView(subTitleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /* (non-Javadoc)
     * @see android.view.View#onDraw(android.graphics.Canvas)
	 */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Get max width between the two different texts
        contentWidth = Math.max(titleView.getWidth(), subTitleView.getWidth());
    }

    /* (non-Javadoc)
     * @see android.view.View#onSizeChanged(int, int, int, int)
	 */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (hasBubble) {
            // The background is set at size change so the bubble replaces the white background.
            setBackgroundResource(EngineResources.DrawableIds.afdpreaderengine_info_window_bubble);
        }

        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Sets the markers (Title or Sub Title, depending on the given params).
     *
     * @param title the title
     * @param subTitle the sub title
     * @param customBubble whether the bubble background is used
     */
    public void setMarkers(String title, String subTitle, boolean customBubble) {
        hasBubble = customBubble;
        if (hasBubble) {
            // The extra bottom padding keeps the text clear of the bubble's bottom edge.
            setPadding(5, 0, 5, 50);
        }

        if (title != null) {
            setMarkerTitle(title);
        }

        if (subTitle != null) {
            setMarkerSubTitle(subTitle);
        }
    }

    /**
     * Getters.
     *
     * @return the title
     */
    public TextView getTitle() {
        return this.titleView;
    }

    /**
     * Gets the sub title.
     *
     * @return the sub title
     */
    public TextView getSubTitle() {
        return this.subTitleView;
    }

    /**
     * Gets the infoWin width.
     *
     * @return the infoWinWidth
     */
    public int getInfoWinWidth() {
        return this.contentWidth;
    }
}
