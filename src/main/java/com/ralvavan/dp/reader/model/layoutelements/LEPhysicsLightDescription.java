/*
 * Holds the settings of a physics element: a world id, the bodies, the collisions of interest, the
 * actions for each collision, and values for gravity, tilt, dragging, maze and starting bounce.
 * The lists and the action holder are created with the object and filled through their getters,
 * which return the live objects. PhysicsActions wraps a map from collision to action list and
 * hides missing entries behind an empty list.
 */
package com.ralvavan.dp.reader.model.layoutelements;

import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.layoutelements.physics.PhysicsBody;
import com.ralvavan.dp.reader.model.layoutelements.physics.PhysicsCollisionAction;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A physics toy: page images become bodies of a world (walled by the world element), under
 * gravity or the device's tilt; bodies may be dragged and dropped, or rolled in a maze; some
 * collisions run actions.
 */
public class LEPhysicsLightDescription extends LayoutElementDescription {
    private static final long serialVersionUID = 1L;

    private String idWorld;
    private List<PhysicsBody> bodyList = new ArrayList<PhysicsBody>();
    private List<PhysicsCollisionAction> collisionList = new ArrayList<PhysicsCollisionAction>();
    private PhysicsActions action = new PhysicsActions();
    /**
     * The defaults 9.8 here and 1.0 for startBounceSize hold until the setters run; nothing here
     * checks range or sign.
     */
    private float gravity = 9.8f;
    /**
     * These three flags start false and are returned unchanged.
     */
    private boolean accelerometer;
    private boolean dragNDrop;
    private boolean maze;
    private float startBounceSize = 1.0f;

    public String getIdWorld() {
        return idWorld;
    }

    public void setIdWorld(String idWorld) {
        this.idWorld = idWorld;
    }

    public List<PhysicsBody> getBodyList() {
        return bodyList;
    }

    public List<PhysicsCollisionAction> getCollisionList() {
        return collisionList;
    }

    public PhysicsActions getAction() {
        return action;
    }

    public float getGravity() {
        return gravity;
    }

    public void setGravity(float gravity) {
        this.gravity = gravity;
    }

    public boolean getAccelerometer() {
        return accelerometer;
    }

    public void setAccelerometer(boolean accelerometer) {
        this.accelerometer = accelerometer;
    }

    public boolean isDragNDrop() {
        return dragNDrop;
    }

    public void setDragNDrop(boolean dragNDrop) {
        this.dragNDrop = dragNDrop;
    }

    public boolean isMaze() {
        return maze;
    }

    public void setMaze(boolean maze) {
        this.maze = maze;
    }

    public float getStartBounceSize() {
        return startBounceSize;
    }

    public void setStartBounceSize(float startBounceSize) {
        this.startBounceSize = startBounceSize;
    }

    /**
     * The actions each collision runs.
     */
    public static class PhysicsActions implements Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * Lookup relies on PhysicsCollisionAction's equals and hashCode, so collisions that
         * compare equal share one entry and a later put replaces the earlier list.
         */
        private Map<PhysicsCollisionAction, List<AveActionDescription>> actions = new HashMap<PhysicsCollisionAction, List<AveActionDescription>>();

        /**
         * @return the actions of that collision, an empty list when it has none.
         */
        public List<AveActionDescription> getAveActionsList(PhysicsCollisionAction collision) {
            List<AveActionDescription> list = actions.get(collision);
            // The empty list for a missing collision is new on each call and never stored, so
            // adding to it changes nothing in the map; only put registers actions. A null list
            // stored by put also comes back as an empty list.
            return list != null ? list : new ArrayList<AveActionDescription>();
        }

        public void put(PhysicsCollisionAction collision, List<AveActionDescription> list) {
            actions.put(collision, list);
        }
    }
}
