/*
 * Holds one shape of a physics body as plain fields with getters and setters. The type chooses
 * between circle and square, but both size fields always exist and nothing ties which one is set
 * to the type. Unset floats are 0, and the type, frame id, square size and offset are null. Two
 * boolean getters are named getIsX, not isX.
 */
package com.ralvavan.dp.reader.model.layoutelements.physics;

import android.graphics.PointF;

import com.ralvavan.dp.reader.model.Constants;

import java.io.Serializable;

/**
 * A shape of a physics body: a circle or a square sized from its element (or, in a compound
 * body, from a frame element), with its density, friction, elasticity, and whether it only senses.
 */
public class PhysicsShape implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Null until set; a shape with no type matches neither CIRCLE nor SQUARE.
     */
    private ShapeType type;
    private boolean compound;
    private String idFrame;
    private float density;
    private float friction;
    private float elasticity;
    private boolean sensor;
    /**
     * Independent of type: a CIRCLE may carry a square size and the reverse; only the one matching
     * type applies.
     */
    private float sizeCircle;
    private Constants.Size sizeSquare;
    /**
     * Null until set, so readers need a default for a missing offset.
     */
    private PointF offset;

    public ShapeType getType() {
        return type;
    }

    public void setType(ShapeType type) {
        this.type = type;
    }

    public boolean getIsCompound() {
        return compound;
    }

    public void setCompound(boolean compound) {
        this.compound = compound;
    }

    public String getIdFrame() {
        return idFrame;
    }

    public void setIdFrame(String idFrame) {
        this.idFrame = idFrame;
    }

    public float getDensity() {
        return density;
    }

    public void setDensity(float density) {
        this.density = density;
    }

    public float getFriction() {
        return friction;
    }

    public void setFriction(float friction) {
        this.friction = friction;
    }

    public float getElasticity() {
        return elasticity;
    }

    public void setElasticity(float elasticity) {
        this.elasticity = elasticity;
    }

    public boolean getIsSensor() {
        return sensor;
    }

    public void setSensor(boolean sensor) {
        this.sensor = sensor;
    }

    public float getSizeCircle() {
        return sizeCircle;
    }

    public void setSizeCircle(float sizeCircle) {
        this.sizeCircle = sizeCircle;
    }

    public Constants.Size getSizeSquare() {
        return sizeSquare;
    }

    public void setSizeSquare(Constants.Size sizeSquare) {
        this.sizeSquare = sizeSquare;
    }

    public PointF getOffset() {
        return offset;
    }

    public void setOffset(PointF offset) {
        this.offset = offset;
    }

    public enum ShapeType {
        CIRCLE, SQUARE
    }
}
