/*
 * Describes one body of the physics world in two groups of fields. The first group is the
 * serializable configuration: names, shapes and behaviour flags. The second is transient run
 * state, set while the world runs and lost on serialization. Every field has a plain getter and
 * setter except shapeList, which is created empty and filled through its getter. Nothing here
 * links the jbox2d Body to the stored position, angle or flags; keeping them in step is up to the
 * code driving the world.
 */
package com.ralvavan.dp.reader.model.layoutelements.physics;

import android.graphics.Point;
import android.graphics.PointF;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.jbox2d.dynamics.Body;

/**
 * A body of the physics world, shown by an image element: its shapes and behaviour (static,
 * draggable, droppable, fixed rotation, damping, collision category and mask), and, while the world
 * runs, its jbox2d body, position (origin, last, current), size and angle.
 */
public class PhysicsBody implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Three independent string ids; nothing checks that they are unique or non-null.
     */
    private String bodyName;
    private String idBody;
    private String idImg;
    private List<PhysicsShape> shapeList = new ArrayList<PhysicsShape>();
    /**
     * Both flags start true and are never tied together here: setting one leaves the other
     * unchanged.
     */
    private boolean enable = true;
    private boolean wasEnable = true;
    private boolean isStatic;
    private boolean draggable;
    private boolean dropable;
    private boolean fixedRot;
    private float linearDamping;
    /**
     * With scale 1 the body feels gravity unchanged; linearDamping starts at 0.
     */
    private float gravityScale = 1f;
    /**
     * Category defaults to 1 and the mask to 0xFFFF, the sixteen low bits all set; read as bit
     * fields, that mask covers every category from 0x1 up to 0x8000.
     */
    private int collisionType = 1;
    private int filterList = 0xFFFF;
    /**
     * Unlike the positions below, both angles are not transient, so they survive serialization.
     */
    private float angle;
    private float previousAngle;
    /**
     * Transient, so all five are left out when the object is serialized and come back null; they
     * must be set again before the world uses them.
     */
    private transient Body body;
    private transient PointF pos;
    private transient PointF posOrigin;
    private transient PointF posCurrent;
    private transient Point size;

    public String getBodyName() {
        return bodyName;
    }

    public void setBodyName(String bodyName) {
        this.bodyName = bodyName;
    }

    public String getIdBody() {
        return idBody;
    }

    public void setIdBody(String idBody) {
        this.idBody = idBody;
    }

    public String getIdImg() {
        return idImg;
    }

    public void setIdImg(String idImg) {
        this.idImg = idImg;
    }

    public List<PhysicsShape> getShapeList() {
        return shapeList;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public boolean isWasEnable() {
        return wasEnable;
    }

    public void setWasEnable(boolean wasEnable) {
        this.wasEnable = wasEnable;
    }

    public boolean isDraggable() {
        return draggable;
    }

    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    public boolean isDropable() {
        return dropable;
    }

    public void setDropable(boolean dropable) {
        this.dropable = dropable;
    }

    public boolean isFixedRot() {
        return fixedRot;
    }

    public void setFixedRot(boolean fixedRot) {
        this.fixedRot = fixedRot;
    }

    public float getLinearDamping() {
        return linearDamping;
    }

    public void setLinearDamping(float linearDamping) {
        this.linearDamping = linearDamping;
    }

    public float getGravityScale() {
        return gravityScale;
    }

    public void setGravityScale(float gravityScale) {
        this.gravityScale = gravityScale;
    }

    public int getCollisionType() {
        return collisionType;
    }

    public void setCollisionType(int collisionType) {
        this.collisionType = collisionType;
    }

    public int getFilterList() {
        return filterList;
    }

    public void setFilterList(int filterList) {
        this.filterList = filterList;
    }

    public float getAngle() {
        return angle;
    }

    public void setAngle(float angle) {
        this.angle = angle;
    }

    public float getPreviousAngle() {
        return previousAngle;
    }

    public void setPreviousAngle(float previousAngle) {
        this.previousAngle = previousAngle;
    }

    public Body getBody() {
        return body;
    }

    public void setBody(Body body) {
        this.body = body;
    }

    public PointF getPos() {
        return pos;
    }

    public void setPos(PointF pos) {
        this.pos = pos;
    }

    public PointF getPosOrigin() {
        return posOrigin;
    }

    public void setPosOrigin(PointF posOrigin) {
        this.posOrigin = posOrigin;
    }

    public PointF getPosCurrent() {
        return posCurrent;
    }

    public void setPosCurrent(PointF posCurrent) {
        this.posCurrent = posCurrent;
    }

    public Point getSize() {
        return size;
    }

    public void setSize(Point size) {
        this.size = size;
    }

    /**
     * The getter shares its name with the field and doesn't follow the getX pattern used for the
     * other flags.
     */
    public boolean isStatic() {
        return isStatic;
    }

    public void setStatic(boolean isStatic) {
        this.isStatic = isStatic;
    }
}
