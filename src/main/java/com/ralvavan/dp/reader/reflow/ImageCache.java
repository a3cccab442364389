/*
 * Holds what the reflow popup needs about a tap: the layout, the touch point and the rectangles of
 * the tapped motion's zones. updateZoneRects replaces the layout and the rectangles together,
 * while the setters each change one field.
 */
package com.ralvavan.dp.reader.reflow;

import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.ReadingMotion;
import com.ralvavan.dp.reader.model.ReadingZone;

import java.util.ArrayList;
import java.util.List;

/**
 * The layout the reflow popup points at: the zones of the reading motion tapped, as shares of the
 * page (the popup places itself by their union), with the page and the point of the tap.
 */
public class ImageCache {

    private LayoutContainer layoutContainer;
    private Constants.Point touchPoint;
    private final List<Constants.Rect> zoneRects = new ArrayList<Constants.Rect>();

    public void setLayoutContainer(LayoutContainer layoutContainer) {
        this.layoutContainer = layoutContainer;
    }

    public void setTouchPoint(Constants.Point touchPoint) {
        this.touchPoint = touchPoint;
    }

    /**
     * Takes the zones of the motion (none when there is no motion).
     */
    public void updateZoneRects(LayoutContainer layoutContainer, ReadingMotion motion) {
        this.layoutContainer = layoutContainer;
        // Clearing first means a null motion leaves an empty list, not the previous tap's zones;
        // otherwise one Rect per zone is added, in the motion's zone order.
        zoneRects.clear();
        if (motion != null) {
            for (ReadingZone zone : motion.getReadingZones()) {
                zoneRects.add(new Constants.Rect(zone.getZone()));
            }
        }
    }

    public List<Constants.Rect> getZoneRects() {
        // Returns the field itself, so callers see later updates, and any change they make affects
        // this object.
        return zoneRects;
    }
}
