/*
 * Holds one collision rule as four plain fields with getters and setters. It names two bodies by
 * string and gives the collision type as a string. The fulfiled flag, false at start, is the only
 * state that changes once the rule is set up; only setFulfiled changes it.
 */
package com.ralvavan.dp.reader.model.layoutelements.physics;

import java.io.Serializable;

/**
 * A collision that runs actions: between the bodies of two names, of a type ("contact",
 * "contactEnd", "TouchUpInside"); fulfiled once it happened and its actions are due.
 */
public class PhysicsCollisionAction implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Bodies are named by string, not held as objects; nothing here fixes which of A and B must
     * come first.
     */
    private String nameBodyA;
    private String nameBodyB;
    /**
     * A free string, not an enum, so any value is stored unchecked, and comparisons must match its
     * exact case.
     */
    private String collisionType;
    /**
     * Starts false; nothing in this class sets it back after it turns true.
     */
    private boolean fulfiled;

    public String getNameBodyA() {
        return nameBodyA;
    }

    public void setNameBodyA(String nameBodyA) {
        this.nameBodyA = nameBodyA;
    }

    public String getNameBodyB() {
        return nameBodyB;
    }

    public void setNameBodyB(String nameBodyB) {
        this.nameBodyB = nameBodyB;
    }

    public String getCollisionType() {
        return collisionType;
    }

    public void setCollisionType(String collisionType) {
        this.collisionType = collisionType;
    }

    public boolean isFulfiled() {
        return fulfiled;
    }

    public void setFulfiled(boolean fulfiled) {
        this.fulfiled = fulfiled;
    }
}
