package com.ralvavan.dp.reader.events;

import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.ReadingZone;

/**
 * Receives the reading zone that was chosen, together with its on-screen rectangle.
 */
public interface ReadingZoneListener {

    /**
     * Called when a reading zone is selected.
     */
    public void onZoneSelected(ReadingZone readingZone, Constants.Rect zoneRect, double longPColor);

}
