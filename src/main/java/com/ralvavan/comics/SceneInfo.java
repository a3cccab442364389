/*
 * Holds one scene of a device page as it is read: id, type, two background colour strings, page
 * id, number, fractional frame, and shots in the order added. Only the id, frame and shots can be
 * read back.
 */
package com.ralvavan.comics;

import android.graphics.RectF;

import java.util.Vector;

/**
 * A scene of a device page: its frame as fractions of the page, and its shots.
 */
public class SceneInfo {

    private String id;
    private String type;
    private String backgroundColor;
    private String backgroundColorActive;
    private String pageId;
    private int number;
    /**
     * Null until setFrame is called.
     */
    private RectF frame;
    private Vector<ShotInfo> shots = new Vector<ShotInfo>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setBackgroundColorActive(String backgroundColorActive) {
        this.backgroundColorActive = backgroundColorActive;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    /** Left, top, right and bottom as fractions of the page. */
    public RectF getFrame() {
        return frame;
    }

    public void setFrame(RectF frame) {
        this.frame = frame;
    }

    public void addShot(ShotInfo shot) {
        shots.add(shot);
    }

    public Vector<ShotInfo> getShots() {
        // The live list, in the order addShot received the shots.
        return shots;
    }
}
