/*
 * Turns touch gestures on a physics layout element into movement of the controller's selected
 * body. When a scroll begins, the body is frozen: gravity scale, restitution and velocities are
 * all set to zero. Each horizontal scroll sample then turns the offset between the finger and the
 * body into a drag vector for controller.onDrag. A delayed runnable zeroes the body's velocity if
 * samples stop arriving for 100 ms. When a scroll ends, gravity scale and shape elasticity are
 * restored, collisions are turned back on, and the simulation resumes. A fling sends a
 * velocity-scaled vector and suppresses the next drag update through the shared forceVector and
 * flinging fields.
 */
package com.ralvavan.dp.reader.layoutelements.physicslight;

import android.graphics.PointF;
import android.os.Build;
import android.os.Handler;
import android.view.MotionEvent;

import com.ralvavan.dp.reader.engine.GestureReceiver.Direction;
import com.ralvavan.dp.reader.engine.GestureReceiver.GestureResult;
import com.ralvavan.dp.reader.engine.GestureReceiver.GestureType;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementGestureHandler;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.layoutelements.physics.PhysicsBody;
import com.ralvavan.dp.reader.model.layoutelements.physics.PhysicsShape;

import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.Fixture;

/**
 * Gestion des interactions de forces physiques via geste tactile
 */
public class PhysicsLightGestureHandler extends LayoutElementGestureHandler<LEPhysicsLight>
{
    /**
     * Supplies the selected body, the collision listener, the owner view's Handler and the
     * simulation controls that every method here goes through.
     */
    private PhysicsLightController controller;

    /**
     * Reused buffer for getLocationOnScreen, so screenToLocal allocates only the Point it returns.
     */
    private int locationOnScreen[] = new int[2];

    public PhysicsLightGestureHandler(LEPhysicsLight layoutElement, PhysicsLightController controller)
    {
        super(layoutElement);
        this.controller = controller;
    }

    @Override
    public boolean beginGesture(GestureType gestureType, Direction direction, Constants.Point locationInLayoutElement)
    {
        boolean handledGesture = false;
        // Without a selection nothing changes and false is returned.
        if (controller.hasSelection())
        {

            this.controller.setCollisionEnabled(false);
            this.gestureAllowed = false;
            // A scroll start freezes the selected body so that only drag vectors move it: no
            // gravity, no bounce, no velocity. Only this branch reports the gesture as handled.
            if (gestureType == GestureType.ScrollHorizontal || gestureType == GestureType.ScrollVertical )
            {
                this.controller.setCollisionEnabled(false);

                // Clearing the shared vector stops a value left by an earlier drag or fling from
                // carrying into this drag.
                forceVector.x = 0;
                forceVector.y = 0;
                controller.getSelectedBody().getBody().setGravityScale(0);
                // Each fixture of the body, one per shape, stops bouncing.
                for (Fixture fixture = controller.getSelectedBody().getBody().getFixtureList(); fixture != null; fixture = fixture.getNext())
                {
                    fixture.setRestitution(0);
                }
                controller.getSelectedBody().getBody().setLinearVelocity(new Vec2(0, 0));
                controller.getSelectedBody().getBody().setAngularVelocity(0);
                handledGesture = true;
            }
            else if (gestureType == GestureType.TouchUp)
            {
                this.controller.setCollisionEnabled(true);
                controller.resumeSimulation();
                controller.getSelectedBody().getBody().setGravityScale(controller.getSelectedBody().getGravityScale());
                controller.checkShapeCollision();
                this.controller.getCollisionManager().setDragEnabled(false);
            }
            else if (gestureType == GestureType.Scale)
            {
                this.controller.setCollisionEnabled(true);
                controller.resumeSimulation();
                controller.getSelectedBody().getBody().setGravityScale(controller.getSelectedBody().getGravityScale());
                controller.checkShapeCollision();
                this.controller.getCollisionManager().setDragEnabled(false);
            }
        }
        return handledGesture;
    }

    @Override
    public boolean endGesture(GestureType gestureType, Direction direction)
    {
        PhysicsBody physicsBody = controller.getSelectedBody();
        if (physicsBody != null)
        {
            this.gestureAllowed = true;
            // Only the end of a scroll restores the body here; for other gesture types the base
            // class alone decides the result.
            if (gestureType == GestureType.ScrollHorizontal || gestureType == GestureType.ScrollVertical)
            {
                // Cancels a pending reset so it cannot zero the velocity the body has at release.
                controller.getOwner().getHandler().removeCallbacks(resetForceRunnable);

                Vec2 bodyVelocity = physicsBody.getBody().getLinearVelocity();
                // A release with a summed speed under 1 is treated as a drop and stops the body;
                // for example, velocity (0.4, -0.5) sums to 0.9 and is zeroed. A faster release
                // keeps moving as a throw.
                if (Math.abs(bodyVelocity.x) + Math.abs(bodyVelocity.y) < 1)
                {
                    controller.getSelectedBody().getBody().setLinearVelocity(new Vec2(0, 0));
                }

                controller.getSelectedBody().getBody().setGravityScale(controller.getSelectedBody().getGravityScale());
                // Each fixture gets back the elasticity of the shape it was made from.
                for (Fixture fixture = controller.getSelectedBody().getBody().getFixtureList(); fixture != null; fixture = fixture.getNext())
                {
                    // Each fixture's user data must be the PhysicsShape it was built from, or the
                    // cast throws.
                    fixture.setRestitution(((PhysicsShape) fixture.getUserData()).getElasticity());
                }
                this.controller.setCollisionEnabled(true);
                this.controller.getCollisionManager().setDragEnabled(false);
                controller.resumeSimulation();

                controller.checkShapeCollision();

            }
        }
        // The base class result is returned whichever branch ran.
        return super.endGesture(gestureType, direction);
    }

    @Override
    public boolean isHandledScroll(GestureType gestureType, Direction direction)
    {
        return false;
    }

    /**
     * Conversion en positions relatives au LE
     */
    private Constants.Point screenToLocal(double x, double y)
    {
        // Subtracts the element's on-screen origin and truncates to int. For example, a touch at
        // (350.7, 420.2) with the element at (100, 200) gives (250, 220).
        _layoutElement.getLocationOnScreen(this.locationOnScreen);
        return new Constants.Point((int) (x - this.locationOnScreen[0]),  (int) (y - this.locationOnScreen[1]));
    }

    /**
     * Stops the selected body when no new drag sample arrives within the delay set by
     * scheduleReset; it zeroes only the linear velocity and leaves rotation alone.
     */
    private Runnable resetForceRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (controller.getSelectedBody() != null)
            {
                controller.getSelectedBody().getBody().setLinearVelocity(new Vec2(0, 0));
            }
        }
    };

    /**
     * Shared drag vector: applyTouchForce, fling and beginGesture write it, and applyTouchForce
     * and fling pass it to controller.onDrag.
     */
    private PointF forceVector = new PointF(0, 0);

    private Vec2 applyTouchForce(MotionEvent e1)
    {
        Vec2 vec = new Vec2(0, 0);
        PhysicsBody physicsBody = controller.getSelectedBody();

        if (physicsBody != null)
        {
            final Body positionBody = physicsBody.getBody();
            LayoutElement layoutElement = controller.getOwner();
            final Constants.Point point = screenToLocal(e1.getX(), e1.getY());
            float x = (float) point.x;
            float y = (float) point.y;
            float xBody;
            float yBody;

            // The body's world position becomes pixels relative to the element: 50 per world unit,
            // times the parent scale, with y negated because world y points up and screen y points
            // down. Below Jelly Bean the view's getLeft/getTop are used; otherwise getX/getY,
            // which also include translation.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            {
                xBody = (positionBody.getPosition().x * 50) * (float) _layoutElement.getParentScale() - (float) layoutElement.getLeft() + (float) layoutElement.getLayoutContainerParent().getPaddingLeft();
                yBody = (-positionBody.getPosition().y * 50) * (float) _layoutElement.getParentScale() - (float) layoutElement.getTop() + (float) layoutElement.getLayoutContainerParent().getPaddingTop();
            }
            else
            {
                xBody = (positionBody.getPosition().x * 50) * (float) _layoutElement.getParentScale() - (float) layoutElement.getX() + (float) layoutElement.getLayoutContainerParent().getPaddingLeft();
                yBody = (-positionBody.getPosition().y * 50) * (float) _layoutElement.getParentScale() - (float) layoutElement.getY() + (float) layoutElement.getLayoutContainerParent().getPaddingTop();
            }
            // The gain on each axis depends on whether the finger is more than 20 px from the body
            // on that axis, comparing magnitudes: a far axis gets 0.02×15 = 0.3 and a near one
            // 0.02×2 = 0.04. Example: touch (200, 100) and body (100, 95) differ by 100 on x and 5
            // on y, so the x-only branch gives vec (30, -0.2).
            if (Math.abs(Math.abs(point.x) - Math.abs(xBody)) > 20 && Math.abs(Math.abs(point.y) - Math.abs(yBody)) > 20)
            {
                vec.x = (x - xBody) * 0.02f * 15;
                vec.y = (y - yBody) * -0.02f * 15;
            }
            else if (Math.abs(Math.abs(point.x) - Math.abs(xBody)) > 20)
            {
                vec.x = (x - xBody) * 0.02f * 15;
                vec.y = (y - yBody) * -0.02f * 2;
            }
            else if (Math.abs(Math.abs(point.y) - Math.abs(yBody)) > 20)
            {
                vec.x = (x - xBody) * 0.02f * 2;
                vec.y = (y - yBody) * -0.02f * 15;
            }
            else
            {
                vec.x = (x - xBody) * 0.02f * 2;
                vec.y = (y - yBody) * -0.02f * 2;
            }
        }

        // Only x is negated, so vec (30, -0.2) becomes forceVector (-30, -0.2), while the returned
        // vec keeps the original signs.
        forceVector.x = -vec.x;
        forceVector.y = vec.y;

        // prevent bodyForce update due to fling gesture
        if (!flinging)
        {
            controller.onDrag(forceVector);
        }
        // The fling flag suppresses exactly one drag update and is cleared here whether or not it
        // was set.
        flinging = false;

        scheduleReset();

        return vec;
    }

    /**
     * Removing before posting keeps at most one reset pending. A steady stream of drag samples
     * keeps pushing it back, so the body stops 100 ms after the last sample.
     */
    private void scheduleReset()
    {
        Handler handler = controller.getOwner().getHandler();
        handler.removeCallbacks(resetForceRunnable);
        handler.postDelayed(resetForceRunnable, 100);
    }

    private boolean gestureAllowed = true;
    private boolean flinging = false;

    @Override
    public GestureResult scrollHorizontal(MotionEvent event, float distanceX)
    {
        // Horizontal scroll samples drive the drag, and NotHandled is returned either way.
        applyTouchForce(event);
        return GestureResult.NotHandled;
    }

    @Override
    public GestureResult scrollVertical(MotionEvent event, float distanceY)
    {
        // Vertical scroll samples apply no force; they only push the reset back.
        scheduleReset();
        return GestureResult.NotHandled;
    }

    @Override
    public boolean fling(float velocityX, float velocityY)
    {
            if (controller.getSelectedBody() != null)
            {
                // Release speed is scaled by 0.005 and negated on both axes, unlike a drag, which
                // negates only x; for example, velocity (1000, -400) gives (-5, 2).
                forceVector.x = -velocityX * 0.005f;
                forceVector.y = -velocityY * 0.005f;
                // Makes the next applyTouchForce skip its onDrag call, so a trailing scroll sample
                // does not override this fling.
                flinging = true;
                controller.resumeSimulation();
                controller.onDrag(forceVector);
            }
        return false;
    }

}
