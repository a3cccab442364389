/*
 * Holds one shot as read: its id, type, type code, number and frame. Only the frame, given as
 * fractions of the scene, can be read back, and it is null until set.
 */
package com.ralvavan.comics;

import android.graphics.RectF;

/**
 * A shot of a scene: the part of the scene framed, as fractions of the scene.
 */
public class ShotInfo {

    private String id;
    private String type;
    private int typeId;
    private int number;
    private RectF frame;

    public void setId(String id) {
        this.id = id;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public RectF getFrame() {
        return frame;
    }

    public void setFrame(RectF frame) {
        this.frame = frame;
    }
}
