// Stand-in for the Amazon Maps API v1 (com.amazon.geo.maps, served by no registry): a view that
// keeps its centre, zoom and overlays, draws a plain placeholder map (one solid colour, street or
// satellite) under its overlays, and places its children at their points.
package com.amazon.geo.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {

    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private final MapController controller = new MapController(this);
    private final Projection projection = new Projection(this);
    private GeoPoint center = new GeoPoint(0, 0);
    private int zoomLevel = 1;
    private boolean satellite;

    public MapView(Context context, String apiKey) {
        super(context);
        setWillNotDraw(false);
    }

    public MapController getController() {
        return controller;
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public Projection getProjection() {
        return projection;
    }

    public GeoPoint getMapCenter() {
        return center;
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    void setCenter(GeoPoint point) {
        center = point;
        requestLayout();
        invalidate();
    }

    int setZoom(int level) {
        zoomLevel = Math.max(1, Math.min(level, 21));
        requestLayout();
        invalidate();
        return zoomLevel;
    }

    public void setSatellite(boolean on) {
        satellite = on;
        invalidate();
    }

    /**
     * Does nothing in this stub, so no zoom controls ever appear; in the Amazon Maps API, true
     * shows the map's built-in zoom controls.
     */
    public void setBuiltInZoomControls(boolean on) {
    }

    public void displayZoomControls(boolean takeFocus) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(satellite ? Color.rgb(96, 118, 88) : Color.rgb(226, 232, 214));
    }

    /**
     * The stub never passes taps to its overlays, so their onTap methods are never called here,
     * while the Amazon map hands a tap to its overlays.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
            // Each overlay is drawn once, with shadow false. The Amazon Maps API also makes a
            // shadow pass with shadow true, so shadow drawing code is never run here.
            overlay.draw(canvas, this, false);
        }
        super.dispatchDraw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        Point point = new Point();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getLayoutParams() instanceof LayoutParams && ((LayoutParams) child.getLayoutParams()).point != null) {
                LayoutParams params = (LayoutParams) child.getLayoutParams();
                projection.toPixels(params.point, point);
                int x = point.x + params.x;
                int y = point.y + params.y;
                int horizontal = params.alignment & Gravity.HORIZONTAL_GRAVITY_MASK;
                int vertical = params.alignment & Gravity.VERTICAL_GRAVITY_MASK;
                x -= horizontal == Gravity.CENTER_HORIZONTAL ? child.getMeasuredWidth() / 2 : horizontal == Gravity.RIGHT ? child.getMeasuredWidth() : 0;
                y -= vertical == Gravity.BOTTOM ? child.getMeasuredHeight() : vertical == Gravity.CENTER_VERTICAL ? child.getMeasuredHeight() / 2 : 0;
                child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
            }
        }
    }

    /**
     * A child placed at a point of the map, moved by (x, y) pixels, aligned on the point by its
     * alignment (Gravity).
     */
    public static class LayoutParams extends FrameLayout.LayoutParams {

        public final GeoPoint point;
        public final int x;
        public final int y;
        public final int alignment;

        public LayoutParams(int width, int height, GeoPoint point, int x, int y, int alignment) {
            super(width, height);
            this.point = point;
            this.x = x;
            this.y = y;
            this.alignment = alignment;
        }
    }
}
