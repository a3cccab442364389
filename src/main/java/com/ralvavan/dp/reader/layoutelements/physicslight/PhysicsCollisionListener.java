/*
 * Marks collision actions as fulfilled from JBox2D contact events between pairs of named
 * PhysicsBody objects, which are held as the bodies' user data. beginContact sets "contact" and
 * "TouchUpInside" actions to true. endContact sets "contactEnd" actions to true and
 * "TouchUpInside" actions back to false, so a "TouchUpInside" action is true only while its pair
 * touches. The listener never resets "contact" or "contactEnd" actions. When dragging is enabled,
 * a draggable body in the pair is woken at contact start and put to sleep at contact end.
 */
package com.ralvavan.dp.reader.layoutelements.physicslight;

import com.ralvavan.dp.reader.model.layoutelements.physics.PhysicsBody;
import com.ralvavan.dp.reader.model.layoutelements.physics.PhysicsCollisionAction;

import java.util.List;

import org.jbox2d.callbacks.ContactImpulse;
import org.jbox2d.callbacks.ContactListener;
import org.jbox2d.collision.Manifold;
import org.jbox2d.dynamics.Fixture;
import org.jbox2d.dynamics.contacts.Contact;

/**
 * Classe qui gere la detection d'une collision
 */

public class PhysicsCollisionListener implements ContactListener
{
    /**
     * Kept as the given reference, not copied, and the listener changes the fulfilled flag on its
     * elements, so the caller sees the results through its own list.
     */
    private final List<PhysicsCollisionAction> collisionActions;
    private boolean enabled;
    /**
     * When false, contact events still update the actions but never wake or sleep bodies.
     */
    private boolean dragEnabled;

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public void setDragEnabled(boolean dragEnabled)
    {
        this.dragEnabled = dragEnabled;
    }

    /**
     * Both flags start false, so body waking stays off until setDragEnabled(true) is called.
     */
    public PhysicsCollisionListener(final List<PhysicsCollisionAction> collisionActions)
    {
        this.collisionActions = collisionActions;
        this.enabled = false;
        this.dragEnabled = false;
    }

    /**
     * Appelé à chaque debut de collision
     * @param contact object decrivant la collision
     */
    @Override
    public void beginContact(Contact contact)
    {
        Fixture contactA = contact.getFixtureA();
        Fixture contactB = contact.getFixtureB();

        // A body whose user data is null makes the whole event a no-op; user data of any other
        // type makes the cast throw ClassCastException.
        PhysicsBody physicsBodyA = ((PhysicsBody)(contactA.getBody()).getUserData());
        PhysicsBody physicsBodyB = ((PhysicsBody)(contactB.getBody()).getUserData());

        if (physicsBodyA != null && physicsBodyB != null)
        {
            // Every action is checked, so one contact can fulfil several actions that name the
            // same pair.
            for (PhysicsCollisionAction collisionAction : collisionActions)
            {
                // Names are matched in the pair's order first and then swapped, because the
                // engine's fixture A/B order need not match the action's body A/B.
                if (physicsBodyA.getBodyName().equals(collisionAction.getNameBodyA()) && physicsBodyB.getBodyName().equals(collisionAction.getNameBodyB())
                        && (collisionAction.getCollisionType().equals("contact") || collisionAction.getCollisionType().equals("TouchUpInside")))
                {
                    collisionAction.setFulfiled(true);
                }
                else if (physicsBodyB.getBodyName().equals(collisionAction.getNameBodyA()) && physicsBodyA.getBodyName().equals(collisionAction.getNameBodyB())
                        && (collisionAction.getCollisionType().equals("contact") || collisionAction.getCollisionType().equals("TouchUpInside")))
                {
                    collisionAction.setFulfiled(true);
                }
            }

            // Only one body is woken. If A is draggable, B is left alone even when it is draggable
            // too: with both draggable and dragEnabled true, only A's body wakes.
            if (physicsBodyA.isDraggable() && dragEnabled)
            {
                physicsBodyA.getBody().setAwake(true);
            }
            else
            {
                if (physicsBodyB.isDraggable() && dragEnabled)
                {
                    physicsBodyB.getBody().setAwake(true);
                }
            }
        }
    }

    /**
     * Appelé à chaque fin de collision
     * @param contact object decrivant la collision
     */
    @Override
    public void endContact(Contact contact)
    {
        Fixture contactA = contact.getFixtureA();
        Fixture contactB = contact.getFixtureB();

        PhysicsBody physicsBodyA = ((PhysicsBody)(contactA.getBody()).getUserData());
        PhysicsBody physicsBodyB = ((PhysicsBody)(contactB.getBody()).getUserData());

        if (physicsBodyA != null && physicsBodyB != null)
        {
            // "contact" actions are not touched here, so once set at the start of a contact they
            // stay true.
            for (PhysicsCollisionAction collisionAction : collisionActions)
            {
                if (physicsBodyA.getBodyName().equals(collisionAction.getNameBodyA()) && physicsBodyB.getBodyName().equals(collisionAction.getNameBodyB()) && collisionAction.getCollisionType().equals("contactEnd"))
                {
                    collisionAction.setFulfiled(true);
                }
                else if (physicsBodyB.getBodyName().equals(collisionAction.getNameBodyA()) && physicsBodyA.getBodyName().equals(collisionAction.getNameBodyB()) && collisionAction.getCollisionType().equals("contactEnd"))
                {
                    collisionAction.setFulfiled(true);
                }
                else if (physicsBodyB.getBodyName().equals(collisionAction.getNameBodyA()) && physicsBodyA.getBodyName().equals(collisionAction.getNameBodyB()) && collisionAction.getCollisionType().equals("TouchUpInside"))
                {
                    collisionAction.setFulfiled(false);
                }
                else if (physicsBodyA.getBodyName().equals(collisionAction.getNameBodyA()) && physicsBodyB.getBodyName().equals(collisionAction.getNameBodyB()) && collisionAction.getCollisionType().equals("TouchUpInside"))
                {
                    collisionAction.setFulfiled(false);
                }
            }
            // Mirrors beginContact: the same body chosen there, with A again taking priority, is
            // put to sleep here.
            if (physicsBodyA.isDraggable() && dragEnabled)
            {
                physicsBodyA.getBody().setAwake(false);
            }
            else
            {
                if (physicsBodyB.isDraggable() && dragEnabled)
                {
                    physicsBodyB.getBody().setAwake(false);
                }
            }
        }
    }

    /**
     * The per-step solver callbacks do nothing; only the start and end of a contact drive the
     * actions.
     */
    @Override
    public void postSolve(Contact contact, ContactImpulse impulse)
    {

    }

    @Override
    public void preSolve(Contact contact, Manifold manifold)
    {

    }

}
