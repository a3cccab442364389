/*
 * Immutable once built: the zone and the scene id are set by the constructor and have no setters.
 */
package com.ralvavan.dp.reader.model;

import java.io.Serializable;

/**
 * One zone of a reading motion, as a frame relative to the page (0..1), in a scene.
 */
public class ReadingZone implements Serializable {
    private static final long serialVersionUID = 1L;

    private Constants.Rect zone;
    private String sceneID;

    /**
     * Neither argument is checked, so either may be null.
     */
    public ReadingZone(Constants.Rect zone, String sceneID) {
        this.zone = zone;
        this.sceneID = sceneID;
    }

    public Constants.Rect getZone() {
        return zone;
    }

    public String getSceneID() {
        return sceneID;
    }
}
