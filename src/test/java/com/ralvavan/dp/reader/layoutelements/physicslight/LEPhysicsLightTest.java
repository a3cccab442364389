/*
 * Robolectric tests for LEPhysicsLight. Each test builds a description whose bodies use the ids of
 * plain LEDefault elements placed in the same LayoutContainer as the physics element. It runs the
 * physics element through preload, load and start and waits for the simulation. The first test
 * checks the collision action recorded and the frames the world writes back into element bounds.
 * The second drags a body of three shapes and checks each fixture's restitution during and after
 * the drag. Each run is paused and unloaded before its final checks.
 */
package com.ralvavan.dp.reader.layoutelements.physicslight;

import static com.ralvavan.dp.kioskwidgets.KioskServerTestCase.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;

import com.ralvavan.dp.reader.engine.GestureReceiver.Direction;
import com.ralvavan.dp.reader.engine.GestureReceiver.GestureType;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.layoutelements.RecordedActions;
import com.ralvavan.dp.reader.layoutelements.LEDefault;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.actions.AveGenAction;
import com.ralvavan.dp.reader.model.layoutelements.LEPhysicsLightDescription;
import com.ralvavan.dp.reader.model.layoutelements.physics.PhysicsBody;
import com.ralvavan.dp.reader.model.layoutelements.physics.PhysicsCollisionAction;
import com.ralvavan.dp.reader.model.layoutelements.physics.PhysicsShape;

import org.jbox2d.dynamics.Fixture;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** A page's physics toy: a ball element falls in its world and hits the floor element. */
@RunWith(RobolectricTestRunner.class)
public class LEPhysicsLightTest {

    /**
     * A plain element with only an id and a frame, standing for a body's image or for the world.
     */
    private static LayoutElement<?> element(Context context, String id, double x, double y, double width, double height) {
        LayoutElementDescription description = new LayoutElementDescription();
        description.setID(id);
        LEDefault element = new LEDefault(context);
        element.setLayoutElementDescription(description);
        element.setBounds(new Constants.Rect(x, y, width, height));
        return element;
    }

    /**
     * The body's name, body id and image id are all set to the same string as the element id. Its
     * single shape has density 1 and friction 0.5.
     */
    private static PhysicsBody body(String name, boolean isStatic, PhysicsShape.ShapeType type) {
        PhysicsBody body = new PhysicsBody();
        body.setBodyName(name);
        body.setIdBody(name);
        body.setIdImg(name);
        body.setStatic(isStatic);
        PhysicsShape shape = new PhysicsShape();
        shape.setType(type);
        shape.setDensity(1);
        shape.setFriction(0.5f);
        body.getShapeList().add(shape);
        return body;
    }

    @Test
    public void aBallFallsOntoTheFloorAndItsContactActionRuns() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LEPhysicsLightDescription description = new LEPhysicsLightDescription();
        description.setID("physics");
        description.setIdWorld("world");
        // The ball is dynamic, while the floor and stamp are static. The stamp is also disabled.
        description.getBodyList().add(body("ball", false, PhysicsShape.ShapeType.CIRCLE));
        description.getBodyList().add(body("floor", true, PhysicsShape.ShapeType.SQUARE));
        PhysicsBody disabled = body("stamp", true, PhysicsShape.ShapeType.SQUARE);
        disabled.setEnable(false);
        description.getBodyList().add(disabled);
        // A contact between ball and floor is mapped to the single action "landed".
        PhysicsCollisionAction contact = new PhysicsCollisionAction();
        contact.setNameBodyA("ball");
        contact.setNameBodyB("floor");
        contact.setCollisionType("contact");
        description.getCollisionList().add(contact);
        AveGenAction landed = new AveGenAction("landed");
        description.getAction().put(contact, Collections.<AveActionDescription>singletonList(landed));

        // The 40x40 ball starts at the top. The floor is 20 high, so its top is at y 380.
        final LayoutElement<?> ball = element(context, "ball", 180, 0, 40, 40);
        final List<LayoutElement<?>> elements = new ArrayList<LayoutElement<?>>();
        elements.add(element(context, "world", 0, 0, 400, 400));
        elements.add(ball);
        final LayoutElement<?> floor = element(context, "floor", 0, 380, 400, 20);
        elements.add(floor);
        final LayoutElement<?> stamp = element(context, "stamp", 268, 153, 40, 32);
        elements.add(stamp);
        LEPhysicsLight physics = new LEPhysicsLight(context);
        physics.setLayoutElementDescription(description);
        elements.add(physics);
        // The container is never shown; the initializer just gives it the element list.
        new LayoutContainer(context) {
            {
                setLayoutElements(elements);
            }
        };
        RecordedActions performed = new RecordedActions();
        physics.setOnActionListener(performed);

        physics.preload();
        physics.load();
        physics.start();
        // Waits for the first recorded action, then stops the world so positions no longer change
        // during the checks.
        idleUntil(() -> !performed.actions.isEmpty());
        physics.pause();
        physics.unload();

        // Exactly one action was recorded, so the contact ran its action once before the wait
        // ended.
        assertEquals(Collections.<AveActionDescription>singletonList(landed), performed.actions);
        // the ball came down from the top and lies on the floor, its bottom at the floor's top
        double bottom = ball.getBounds().origin.y + ball.getBounds().size.height;
        // A resting ball's bottom is expected near the floor's top at 380, with room for overlap
        // or a gap of a few units.
        assertTrue("ball bottom " + bottom, bottom > 370 && bottom < 385);
        // the floor, a static body, stays where its frame puts it
        assertEquals(380, floor.getBounds().origin.y, 1);
        // a body the document disables stays in its frame too
        assertEquals(268, stamp.getBounds().origin.x, 1);
        assertEquals(153, stamp.getBounds().origin.y, 1);
    }

    /** A drag stills each shape of the body under the finger, and its end gives each its own bounce back. */
    @Test
    public void aDraggedBodyOfThreeShapesGetsEachShapesElasticityBack() throws Exception {
        Activity context = Robolectric.buildActivity(Activity.class).setup().get();
        LEPhysicsLightDescription description = new LEPhysicsLightDescription();
        description.setID("physics");
        description.setIdWorld("world");
        // Three shapes, circle, square and circle, taken from throwaway bodies. In list order
        // their elasticities are 0.25, 0.5 and 0.75.
        final PhysicsBody toy = body("toy", false, PhysicsShape.ShapeType.CIRCLE);
        toy.setDraggable(true);
        toy.getShapeList().add(body("toy", false, PhysicsShape.ShapeType.SQUARE).getShapeList().get(0));
        toy.getShapeList().add(body("toy", false, PhysicsShape.ShapeType.CIRCLE).getShapeList().get(0));
        for (int i = 0; i < 3; i++) {
            toy.getShapeList().get(i).setElasticity(0.25f * (i + 1));
        }
        description.getBodyList().add(toy);
        LayoutElement<?> toyElement = element(context, "toy", 180, 100, 40, 40);
        final List<LayoutElement<?>> elements = new ArrayList<LayoutElement<?>>();
        elements.add(element(context, "world", 0, 0, 400, 400));
        elements.add(toyElement);
        LEPhysicsLight physics = new LEPhysicsLight(context);
        physics.setLayoutElementDescription(description);
        elements.add(physics);
        // on screen, where its gesture handler posts
        context.setContentView(new LayoutContainer(context) {
            {
                setLayoutElements(elements);
            }
        });
        physics.preload();
        physics.load();
        physics.start();
        // Waits until the body exists with three fixtures in its linked list.
        idleUntil(() -> toy.getBody() != null && toy.getBody().getFixtureList() != null && toy.getBody().getFixtureList().getNext() != null
                && toy.getBody().getFixtureList().getNext().getNext() != null);

        // A down event at (200,120), inside the toy's frame (x 180..220, y 100..140), sent to the
        // toy before the scroll starts.
        toyElement.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 120, 0));
        PhysicsLightGestureHandler gestures = (PhysicsLightGestureHandler) physics.getEventWellListener();
        // Returning true shows the drag was taken. While it lasts, every fixture's restitution is
        // 0.
        assertTrue(gestures.beginGesture(GestureType.ScrollVertical, Direction.Bottom, new Constants.Point(200, 120)));
        for (Fixture fixture = toy.getBody().getFixtureList(); fixture != null; fixture = fixture.getNext()) {
            assertEquals(0, fixture.getRestitution(), 0);
        }
        // Ending the gesture must restore each fixture's own value rather than one value for all.
        gestures.endGesture(GestureType.ScrollVertical, Direction.Bottom);

        // the world puts a body's last fixture first
        List<Float> restitutions = new ArrayList<Float>();
        for (Fixture fixture = toy.getBody().getFixtureList(); fixture != null; fixture = fixture.getNext()) {
            restitutions.add(fixture.getRestitution());
        }
        physics.pause();
        physics.unload();
        assertEquals(Arrays.asList(0.75f, 0.5f, 0.25f), restitutions);
    }
}
