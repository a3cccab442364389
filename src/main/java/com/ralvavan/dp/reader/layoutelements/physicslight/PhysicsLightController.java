/*
 * Runs a JBox2D simulation for a set of layout elements and mirrors it onto their views. start()
 * builds the world, four static walls around the world element, and one body with circle or box
 * fixtures for each described body whose element exists, turning pixel centers into world units by
 * 0.02 with the y axis flipped. setRunning(false) schedules step() on a Timer thread. Each step
 * advances the world, copies positions and angles into the PhysicsBody objects, and posts
 * physicsTask to the handler, which moves the views and runs fulfilled collision actions through
 * the owner. Touch listeners pick selectedBody, which onDrag, releaseBody and dropBody then push
 * or stop.
 */
package com.ralvavan.dp.reader.layoutelements.physicslight;

import android.annotation.SuppressLint;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.layoutelements.LEPhysicsLightDescription;
import com.ralvavan.dp.reader.model.layoutelements.physics.PhysicsBody;
import com.ralvavan.dp.reader.model.layoutelements.physics.PhysicsCollisionAction;
import com.ralvavan.dp.reader.model.layoutelements.physics.PhysicsShape;
import com.ralvavan.utils.SafeHandler;

import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.jbox2d.collision.shapes.CircleShape;
import org.jbox2d.collision.shapes.PolygonShape;
import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.BodyDef;
import org.jbox2d.dynamics.BodyType;
import org.jbox2d.dynamics.FixtureDef;
import org.jbox2d.dynamics.World;

public class PhysicsLightController {
	/**
	 * Null until start() runs; step() and setRunning(false) do nothing until it exists.
	 */
	private World world;

	/**
	 * Runnable do to the UI update
	 */
	private Runnable physicsTask = new Runnable() {

		@Override
		public void run() {
			try {

				// Also visits the wall entry that createWorldBounds appends to this same list.
				for (PhysicsBody body : description.getBodyList()) {
					LayoutElement element = elements.get(body.getIdImg());

					if (element != null && body.getPos() != null && element.getBounds() != null) {
						// Moving bodies follow the simulation; in drag-and-drop mode only
						// draggable ones do, and the others are driven by their views instead.
						if (body.isEnable() && !body.isStatic() && (!description.isDragNDrop() || body.isDraggable())) {

							if (body.getPos() != null && element.getBounds() != null) {
                                // Turns the body's center in world units back into a top-left
                                // pixel origin: multiply by 50 and scale, flip y, subtract half
                                // the size. For example, world (2.4, -4.6) with a 40x60 element at
                                // scale 1 gives origin (120 - 20, 230 - 30) = (100, 200).
                                element.setBounds(new Constants.Rect((body.getPos().x * 50.0f * scale) - (element.getBounds().size.width / 2.0), (-(body.getPos().y * 50.0f * scale)
										- element.getBounds().size.height / 2.0), element.getBounds().size.width, element.getBounds().size.height));
							}
							// getAngle() holds radians after step(), so it is converted to degrees
							// for the view.
							updateElementRotation(element, body, (float) (body.getAngle() * 180.0f / Math.PI));
						} else if (description.isDragNDrop() && !body.isDraggable()) {
							// The view is the source of truth here: its current pixel center is
							// read back into pos, posCurrent and size.
							body.setPos(new PointF((float) (element.getBounds().origin.x + (element.getBounds().size.width / 2.0)), (float) (-(element.getBounds().origin.y + element.getBounds().size.height
									/ 2.0))));
                            body.setPosCurrent(body.getPos());
							body.setSize(new Point((int)element.getBounds().size.width, (int)element.getBounds().size.height));

							if (!body.isEnable()) {
								float nullSpeed = (float) Math.random() * 2.0f + 1.0f;
								body.setPosCurrent(body.getPos());
								body.setPos(new PointF(nullSpeed, nullSpeed));
							}

							// Moves the world body to the element's center at zero angle, so other
							// bodies collide with it where it is drawn.
							body.getBody().setTransform(new Vec2(body.getPosCurrent().x * 0.02f, body.getPosCurrent().y * 0.02f), 0.0f);
						} else {
                            // Covers static or disabled bodies outside drag-and-drop. An enabled
                            // (static) one is drawn where the world has it, in simulation units as
                            // pos; a disabled one at posCurrent, the position saved before parking
                            // (in pixels, as start() keeps it), rather than at the random parked pos.
                            PointF at = body.isEnable() ? body.getPos() : new PointF(body.getPosCurrent().x * 0.02f, body.getPosCurrent().y * 0.02f);
                            element.setBounds(new Constants.Rect((at.x * 50.0f * scale) - (element.getBounds().size.width / 2.0), (-(at.y * 50.0f * scale)
									- element.getBounds().size.height / 2.0), element.getBounds().size.width, element.getBounds().size.height));
							updateElementRotation(element, body, (float) (body.getAngle() * 180.0f / Math.PI));
						}
					}
				}

				if (description.getCollisionList() != null) {
					for (PhysicsCollisionAction collisionAction : description.getCollisionList()) {
						// Actions that are not flagged, or that have no owner to run them, wait
						// for a later pass.
						if (!collisionAction.isFulfiled() || owner == null) {
							continue;
						}

						if (collisionAction.getCollisionType().equals("contact") || collisionAction.getCollisionType().equals("contactEnd")) {
							// A contact action runs once per flag: clearing the flag afterwards
							// keeps the next pass from repeating it.
							owner.performOnAveActions(description.getAction().getAveActionsList(collisionAction));
							collisionAction.setFulfiled(false);
						} else if (collisionAction.getCollisionType().equals("TouchUpInside")) {
							// TouchUpInside actions stay flagged and wait until the collision
							// listener is enabled.
							if (collisionManager.isEnabled()) {
								owner.performOnAveActions(description.getAction().getAveActionsList(collisionAction));
								collisionAction.setFulfiled(false);
							}
						}
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	};

	/**
	 * Starts true, and setRunning(false) is what schedules the timer, so true means no timer has
	 * been scheduled by this controller.
	 */
	private boolean running = true;

	private LEPhysicsLight owner;

	private HashMap<String, LayoutElement<?>> elements;

	private LEPhysicsLightDescription description;

	private PhysicsBody selectedBody;

	private PointF gravityVector;

	/**
	 * True while no world has been built; start() clears it, and reset() uses it to know whether
	 * there are bodies to destroy.
	 */
	private boolean ready;

	/**
	 * Timer period in milliseconds: 6 normally and 33 in drag-and-drop mode, set in the
	 * constructor.
	 */
	private long timerPeriod;

	private Timer timer;

	/**
	 * Multiplier used in physicsTask when converting world positions back to pixels; resetBodies()
	 * puts it back to 1.
	 */
	private Double scale;

	private final Handler handler;

	private boolean collisionEnabled;

	private PhysicsCollisionListener collisionManager;

	private Animation bounceAnimation;

	private boolean dragEnabled = false;
	/**
	 * Set while a drag is in progress in drag-and-drop mode; playBounceAnimation starts nothing
	 * while it is true.
	 */
	private boolean dragActive = false;

	private boolean locked = false;

	public PhysicsLightController(LEPhysicsLightDescription description, HashMap<String, LayoutElement<?>> elements, LEPhysicsLight owner) {
		// The handler receives every view update (physicsTask, pivots, bounce animations), so
		// views are changed only through its thread and never from the Timer thread.
		this.handler = SafeHandler.getInstance().createHandler();
		this.owner = owner;
		this.elements = elements;
		this.description = description;

		initBounceAnimation();

		gravityVector = new PointF();
		ready = true;

		timer = new Timer();
		scale = 1.0;

		collisionEnabled = false;
		// The listener gets the description's collision list; start() attaches it to the world
		// only when that list is non-null.
		collisionManager = new PhysicsCollisionListener(this.description.getCollisionList());

		if (!this.description.isDragNDrop()) {
			// With these periods the timer fires about every 6 ms while step() advances 1/130 s,
			// and in drag-and-drop mode about every 33 ms for 1/30 s.
			timerPeriod = 6;
		} else {
			timerPeriod = 33;
		}
	}

	private void initBounceAnimation() {
		// A start size of exactly 1 would make the scale animation a no-op, so no animation is
		// built and bounceAnimation stays null.
		if (description.getStartBounceSize() != 1.0f) {
			// Scales from the start size to full size around the element's center, then back again
			// (900 ms each way, forever).
			bounceAnimation = new ScaleAnimation(description.getStartBounceSize(), 1.0f, description.getStartBounceSize(), 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			bounceAnimation.setDuration(900);
			bounceAnimation.setRepeatMode(Animation.REVERSE);
			bounceAnimation.setRepeatCount(Animation.INFINITE);
		}
	}

	public void setGravityVector(PointF vector) {
		gravityVector = vector;
	}

	public void setScale(double scale) {
		this.scale = scale;
	}

	public void setCollisionEnabled(boolean collisionEnabled) {
		this.collisionEnabled = collisionEnabled;

		// Keeps the listener's enabled state in step with collisionEnabled, which also decides
		// whether drags push the body and whether release and drop stop it.
		if (collisionEnabled) {
			collisionManager.setEnabled(true);
		} else {
			collisionManager.setEnabled(false);
		}

	}

	/**
	 * Methode d'initialisation de l'ensemble du moteur physique : creation du monde, de ses bords et des bodies des
	 * elements.
	 */
	public void start() {
		// Cleared first, so reset() will tear down this world later.
		ready = false;
		// Negated because world y points up, while the description's gravity is a downward amount.
		Vec2 velocity = new Vec2(0.0f, -(description.getGravity()));
		world = new World(velocity);
		world.setWarmStarting(true);

		// With sleep off, resting bodies keep reacting when step() changes gravity from the
		// accelerometer.
		world.setAllowSleep(false);

		// Contact Listener Generique sur le World
		if (description.getCollisionList() != null) {
			world.setContactListener(collisionManager);
		}
		createWorldBounds();

		for (PhysicsBody body : description.getBodyList()) {
			// Thread.interrupted() also clears the flag; an interrupted build stops after the
			// bodies made so far.
			if (Thread.interrupted()) {
				break;
			}
			BodyDef bodyDef = new BodyDef();
			final LayoutElement<?> element = elements.get(body.getIdImg());

			if (element != null) {
				if (body.isDraggable()) {

					// The tag carries the body name so that the touch listener can find which body
					// was touched.
					element.setTag(body.getBodyName()); // On set le tag pour identer le body cliquer.

					element.setBlockGesture(true);
					element.setOnTouchListener(new View.OnTouchListener() { // On set un listener aux elements physique
																			// et draggable.
								@Override
								public boolean onTouch(View v, MotionEvent event) {
									// Picks the body whose name matches the touched view's tag;
									// returning false lets the view's other touch handling still
									// run.
									for (PhysicsBody body : getBodyList()) {// On parcours la liste des body pour recup
																			// le bon element grace au tag.
										if (body.getBodyName() == v.getTag()) {

											selectedBody = body;
										}
									}
									return false;
								}
							});
				}

				// Pixel center of the element with y negated: origin (100, 200) and size 40x60
				// give (120, -230), so world position (2.4, -4.6) below.
				body.setPos(new PointF((float) (element.getBounds().origin.x + (element.getBounds().size.width / 2.0)), (float) -(element.getBounds().origin.y + element.getBounds().size.height
						/ 2.0)));
				// posOrigin keeps this pixel center for resetBodies() to return to.
				body.setPosOrigin(body.getPos());
                body.setPosCurrent(body.getPos());
				body.setSize(new Point((int)element.getBounds().size.width, (int)element.getBounds().size.height));

				if (!body.isEnable()) {
					// A disabled body is parked at a random point with both coordinates equal, in
					// [1, 3), while posCurrent keeps its real pixel center.
					float nullSpeed = (float) Math.random() * 2.0f + 1.0f;
					body.setPosCurrent(body.getPos());
					body.setPos(new PointF(nullSpeed, nullSpeed));
				}

				bodyDef.position.set(body.getPos().x * 0.02f, body.getPos().y * 0.02f);
				// The description's angle is in degrees; JBox2D expects radians.
				bodyDef.angle = (float) (Math.PI * body.getAngle() / 180);
				if (body.isStatic()) {
					bodyDef.type = BodyType.STATIC;
					bodyDef.userData = body;
				} else {
					bodyDef.type = BodyType.DYNAMIC;
					bodyDef.userData = body;
				}
				final Body worldBody = world.createBody(bodyDef);
				worldBody.setFixedRotation(body.isFixedRot());

				// View pivots and rotation need API 11; fixed-rotation bodies never turn, so they
				// need no pivot.
				if (!body.isFixedRot() && Build.VERSION.SDK_INT >= 11) {
					handler.post(new Runnable() {
						@Override
						@SuppressLint("NewApi")
						public void run() {
							// Pivot at the center, so the rotation set in updateElementRotation
							// turns the view around the body's center.
							element.setPivotX((float) (element.getBounds().size.width / 2.0));
							element.setPivotY((float) (element.getBounds().size.height / 2.0));
						}
					});
				}

				if (description.isMaze()) {
					worldBody.setLinearDamping(0.2f);
					worldBody.setAngularDamping(body.getLinearDamping());
				} else {
					worldBody.setLinearDamping(body.getLinearDamping());
					worldBody.setAngularDamping(0.1f);
				}

				if (body.isDraggable()) {
					// Bullet bodies get continuous collision, so a fast drag does not pass through
					// thin walls.
					worldBody.setBullet(true);
				}

				body.setBody(worldBody);

				for (PhysicsShape shape : body.getShapeList()) {

					if (Thread.interrupted()) {
						break;
					}
					if (shape.getType() != null) {
						switch (shape.getType()) {
						case CIRCLE:
							// A null fixture means a compound shape whose frame element is
							// missing; that shape is skipped.
							if (createCircleFixture(shape, element, body) != null)
								worldBody.createFixture(createCircleFixture(shape, element, body));
							break;
						case SQUARE:
							if (createBoxFixture(shape, element, body) != null)
								worldBody.createFixture(createBoxFixture(shape, element, body));
							break;
						}
					}

				}
			}
		}
	}

	/**
	 * Builds a circle whose diameter is the smaller side of the element, or of the frame element
	 * for a compound shape. For example, 40x60 gives a diameter of 40 and a radius of 20 * 0.02 =
	 * 0.4. A compound shape is offset from the body's center by the frame's center, with y
	 * flipped, and it needs body.getPosCurrent() to be set.
	 */
	public FixtureDef createCircleFixture(PhysicsShape shape, LayoutElement<?> physicsShapeElt, PhysicsBody body) {
		if (!shape.getIsCompound()) {
			if (physicsShapeElt.getBounds().size.width <= physicsShapeElt.getBounds().size.height) {
				shape.setSizeCircle((float) physicsShapeElt.getBounds().size.width);

			} else if (physicsShapeElt.getBounds().size.height <= physicsShapeElt.getBounds().size.width) {
				shape.setSizeCircle((float) physicsShapeElt.getBounds().size.height);

			}
			shape.setOffset(new PointF(0, 0));
		} else {
			LayoutElement frameElement = elements.get(shape.getIdFrame());

			if (frameElement == null) {
				return null;
			}

			if (frameElement.getBounds().size.width <= frameElement.getBounds().size.height) {
				shape.setSizeCircle((float) frameElement.getBounds().size.width);
				// Offset is frame center minus body center in world orientation: a body center at
				// pixel y 230 (posCurrent.y = -230) and a frame center at 250 give y = -(250 -
				// 230) = -20, that is, below.
				shape.setOffset(new PointF((float) (frameElement.getBounds().origin.x + (frameElement.getBounds().size.width / 2.0) - body.getPosCurrent().x), (float) -(frameElement.getBounds().origin.y
						+ (frameElement.getBounds().size.height / 2.0) + body.getPosCurrent().y)));
			} else if (frameElement.getBounds().size.height <= frameElement.getBounds().size.width) {
				shape.setSizeCircle((float) frameElement.getBounds().size.height);
				shape.setOffset(new PointF((float) (frameElement.getBounds().origin.x + (frameElement.getBounds().size.width / 2.0) - body.getPosCurrent().x), (float) -(frameElement.getBounds().origin.y
						+ (frameElement.getBounds().size.height / 2.0) + body.getPosCurrent().y)));

			}
		}

		CircleShape shapee = new CircleShape();
		shapee.m_radius = (shape.getSizeCircle() / 2.0f) * 0.02f;
		shapee.m_p.set(shape.getOffset().x * 0.02f, shape.getOffset().y * 0.02f);
		FixtureDef fixture = new FixtureDef();
		fixture.shape = shapee;
		fixture.density = shape.getDensity();
		fixture.friction = shape.getFriction();
		fixture.restitution = shape.getElasticity();
		fixture.isSensor = shape.getIsSensor();
		fixture.userData = shape;

		// In maze mode the fixture keeps JBox2D's default filter, so every fixture collides with
		// every other.
		if (!description.isMaze()) {
			fixture.filter.maskBits = body.getFilterList();
			fixture.filter.categoryBits = body.getCollisionType();
		}

		return fixture;
	}

	/**
	 * Same as the circle case but with a box the size of the element or frame. setAsBox takes half
	 * extents, so a 40-pixel width becomes 40 * 0.02 / 2 = 0.4. It returns null when the element
	 * or a compound frame is missing.
	 */
	public FixtureDef createBoxFixture(PhysicsShape shape, LayoutElement<?> physicsShapeElt, PhysicsBody body) {
		FixtureDef fixture = null;
		PolygonShape shapee;

		if (physicsShapeElt != null) {
			if (!shape.getIsCompound()) {

				shape.setSizeSquare(physicsShapeElt.getBounds().size);
				shape.setOffset(new PointF(0, 0));
			} else {
				LayoutElement frameElement = elements.get(shape.getIdFrame());

				if (frameElement == null) {
					return null;
				}
				shape.setSizeSquare(frameElement.getBounds().size);

				shape.setOffset(new PointF((float) (frameElement.getBounds().origin.x + (frameElement.getBounds().size.width / 2.0) - body.getPosCurrent().x), (float) -(frameElement.getBounds().origin.y
						+ (frameElement.getBounds().size.height / 2.0) + body.getPosCurrent().y)));

			}
			shapee = new PolygonShape();
			Vec2 offset = new Vec2(shape.getOffset().x * 0.02f, shape.getOffset().y * 0.02f);

			shapee.setAsBox(((float) (shape.getSizeSquare().width * 0.02f)) / 2.0f, ((float) (shape.getSizeSquare().height * 0.02f)) / 2.0f, offset, 0);
			fixture = new FixtureDef();
			fixture.shape = shapee;
			fixture.density = shape.getDensity();
			fixture.friction = shape.getFriction();
			fixture.restitution = shape.getElasticity();
			fixture.isSensor = shape.getIsSensor();
			fixture.userData = shape;

			if (!description.isMaze()) {
				fixture.filter.categoryBits = body.getCollisionType();
				fixture.filter.maskBits = body.getFilterList();
			}
		}
		return fixture;
	}

	/**
	 * Create four static walls (top, left, right, bottom) around the bounds of the world element
	 */
	public void createWorldBounds() {

		// The world element must be present; its bounds place all four walls.
		LayoutElement<?> element = elements.get(description.getIdWorld());

		// One shared PhysicsBody named "world" stands for all four walls and is appended to the
		// body list at the end.
		PhysicsBody body = new PhysicsBody();

		body.setBodyName("world");
		body.setEnable(true);
		body.setWasEnable(true);
		body.setStatic(true);
		body.setIdBody(description.getIdWorld());

		BodyDef topDef = new BodyDef();
		topDef.type = BodyType.STATIC;
		// Sits at world y -(origin.y + height) * 0.02, which is the element's lower screen edge,
		// since y is flipped.
		topDef.position.set((float) (element.getBounds().origin.x * 0.02f + (element.getBounds().size.width / 2.0) * 0.02f),
				(float) (-element.getBounds().size.height * 0.02f - element.getBounds().origin.y * 0.02f));
		final Body topBody = world.createBody(topDef);

		body.setBody(topBody);
		FixtureDef topBoxFixture = new FixtureDef();
		topDef.userData = body;
		PolygonShape topBoxShape = new PolygonShape();
		topBoxFixture.shape = topBoxShape;
		// A category and mask of -1 set every bit, so the walls collide with fixtures of any
		// category.
		topBoxFixture.filter.categoryBits = -1;
		topBoxFixture.filter.maskBits = -1;
		// Half-width equals the full element width, so the wall reaches well past both sides; the
		// half-thickness of 0.02 is one pixel.
		topBoxShape.setAsBox(((float) element.getBounds().size.width) * 0.02f, 0.02f);

		topBody.createFixture(topBoxFixture);

		// We create a box on the left for collision
		BodyDef leftDef = new BodyDef();
		leftDef.type = BodyType.STATIC;
		leftDef.userData = body;
		FixtureDef leftBoxFixture = new FixtureDef();
		leftDef.userData = body;
		PolygonShape leftBoxShape = new PolygonShape();
		leftBoxFixture.shape = leftBoxShape;
		leftBoxFixture.filter.categoryBits = -1;
		leftBoxFixture.filter.maskBits = -1;
		// Left edge of the element, centered vertically; the half-height of the full height covers
		// the whole side.
		leftDef.position.set((float) (element.getBounds().origin.x * 0.02f), (float) (-element.getBounds().size.height / 2.0 * 0.02f - element.getBounds().origin.y
				* 0.02f));
		final Body leftBoxBody = world.createBody(leftDef);
		leftBoxShape.setAsBox(0.02f, ((float) element.getBounds().size.height) * 0.02f);

		leftBoxBody.createFixture(leftBoxFixture);

		BodyDef rightDef = new BodyDef();
		rightDef.type = BodyType.STATIC;
		rightDef.userData = body;
		FixtureDef rightBoxFixture = new FixtureDef();
		leftDef.userData = body;
		PolygonShape rightBoxShape = new PolygonShape();
		rightBoxFixture.shape = rightBoxShape;
		rightBoxFixture.filter.categoryBits = -1;
		rightBoxFixture.filter.maskBits = -1;
		// Right edge: origin.x plus width, centered vertically like the left wall.
		rightDef.position.set((float) (element.getBounds().origin.x * 0.02f + element.getBounds().size.width * 0.02f), (float) (-element.getBounds().size.height / 2.0
				* 0.02f - element.getBounds().origin.y * 0.02f));
		final Body rightBoxBody = world.createBody(rightDef);
		rightBoxShape.setAsBox(0.02f, ((float) element.getBounds().size.height) * 0.02f);

		rightBoxBody.createFixture(rightBoxFixture);

		BodyDef bottomDef = new BodyDef();
		bottomDef.type = BodyType.STATIC;
		bottomDef.userData = body;
		FixtureDef bottomBoxFixture = new FixtureDef();
		leftDef.userData = body;
		PolygonShape bottomBoxShape = new PolygonShape();
		bottomBoxFixture.shape = bottomBoxShape;
		bottomBoxFixture.filter.categoryBits = -1;
		bottomBoxFixture.filter.maskBits = -1;
		// Sits at world y -origin.y * 0.02, the element's upper screen edge.
		bottomDef.position.set((float) (element.getBounds().origin.x * 0.02f + (element.getBounds().size.width / 2.0) * 0.02f), (float) (-element.getBounds().origin.y * 0.02f));
		final Body bottomBoxBody = world.createBody(bottomDef);
		bottomBoxShape.setAsBox(((float) element.getBounds().size.width) * 0.02f, 0.02f);

		bottomBoxBody.createFixture(bottomBoxFixture);

		// Each start() call appends one more wall entry to the description's list.
		description.getBodyList().add(body);
	}

	public void setRunning(boolean val) {
		// True stops stepping; a cancelled Timer can't be reused, so false builds a new Timer that
		// calls step() at once and then every timerPeriod ms.
		if (val) {
			timer.cancel();
			timer.purge();
		} else {
			if (world != null) {
				timer = new Timer();
				timer.scheduleAtFixedRate(new TimerTask() {
					@Override
					public void run() {
						step();
					}
				}, 0, timerPeriod);
			}

		}

		running = val;
	}

	/**
	 * Step the physics engine and post the UI update
	 */
	private void step() {
		// step() runs on the Timer thread, so it only changes the world and the PhysicsBody data,
		// and it leaves views to physicsTask.
		if (world != null) {
			float period;
			if (!description.isDragNDrop()) {
				period = 1.0f / 130.0f;
			} else {
				period = 1.0f / 30.0f; // 1/30 => 30 FPS
			}
			try {

				// 10 velocity and 10 position iterations per step; an exception from the engine is
				// ignored and the loop goes on.
				world.step(period, 10, 10);
			} catch (Exception e) {
			}

			Body worldBody = world.getBodyList();

			PhysicsBody body = new PhysicsBody();

			// Gravity from the accelerometer is set after the step, so it acts from the next step
			// on.
			if (description.getAccelerometer()) {
				world.setGravity(new Vec2(this.gravityVector.x, this.gravityVector.y));
			}

			for (; worldBody != null; worldBody = worldBody.getNext()) {
				if (worldBody.getUserData() != null) {
					body = (PhysicsBody) worldBody.getUserData();

					// pos now holds the center in world units (not pixels) and angle holds
					// radians, which physicsTask converts.
					body.setPos(new PointF(worldBody.getPosition().x, worldBody.getPosition().y));
					body.setAngle(worldBody.getAngle());

					// While dragging is enabled in drag-and-drop mode, every draggable body asks
					// for its bounce animation on every step; playBounceAnimation ignores the
					// request when one is already playing.
					if (description.isDragNDrop() && body.isDraggable() && dragEnabled) {
						playBounceAnimation(body.getIdImg());
					}
				}
			}

			handler.post(physicsTask);
		}
	}

	/**
	 * Methode pour updater les rotations si necessaire.
	 * 
	 * @param element
	 * @param body
	 * @param angle
	 */
	@SuppressLint("NewApi")
	public void updateElementRotation(LayoutElement<?> element, PhysicsBody body, float angle) {
		if (!description.isDragNDrop()) {
			if (Build.VERSION.SDK_INT >= 11) {
				element.setPivotX((float) (element.getBounds().size.width / 2.0));
				element.setPivotY((float) (element.getBounds().size.height / 2.0));

				// Negated because the world's y axis is flipped against the screen's, which
				// reverses the sense of rotation.
				element.setRotation(-angle);
				body.setPreviousAngle(angle);
			}

		}
	}

	public List<PhysicsBody> getBodyList() {
		return description.getBodyList();
	}

	public void stop() {
		if (bounceAnimation != null) {
			bounceAnimation.cancel();
		}
		// Leaves the running flag unchanged, so resumeSimulation() will not start a new timer
		// afterwards.
		timer.purge();
		timer.cancel();
		handler.removeCallbacks(physicsTask);
	}

	public void reset() {
		try {
			// Only a built world has bodies to destroy; exceptions during teardown are ignored,
			// and the state still ends up ready.
			if (!ready) {
				world.clearForces();
				Body body = world.getBodyList();
				while (body != null) {
					body.setUserData(null);
					world.destroyBody(body);
					body = body.getNext();
				}
			}
			ready = true;

			dragActive = false;
		} catch (Exception e) {

		}
	}

	public void onDrag(PointF pMove) {
		if (selectedBody != null) {
			// Dragging pushes the body only while collisions are off, by setting its velocity from
			// the move, with x negated.
			if (!collisionEnabled) {
				collisionManager.setDragEnabled(true);

				selectedBody.getBody().setLinearVelocity(new Vec2(-pMove.x, pMove.y));
			}

			// For Drag N Drop
			if (description.isDragNDrop()) {
				dragActive = true;

				// Any animation on the dragged view, such as the bounce, is removed, but a running
				// alpha animation is kept.
				if (!elements.get(selectedBody.getIdImg()).isRunningAlphaAnimation()) {
					elements.get(selectedBody.getIdImg()).setAnimation(null);
				}
			}
		}
	}

	public void releaseBody() {
		// Dropable bodies are skipped here; dropBody() stops them too.
		if (selectedBody != null && !selectedBody.isDropable()) {
			if (collisionEnabled) {
				selectedBody.getBody().setLinearVelocity(new Vec2(0.0f, 0.0f));
				selectedBody.getBody().setAwake(true);
			}
		}

	}

	public void dropBody() {
		if (selectedBody != null) {
			if (collisionEnabled) {
				selectedBody.getBody().setLinearVelocity(new Vec2(0.0f, 0.0f));
				selectedBody.getBody().setAwake(true);
			}
		}

	}

	/**
	 * Makes sure the simulation steps: starts the timer unless it runs already.
	 */
	public void resumeSimulation() {
		// setRunning(false) also clears running, so later calls do nothing until setRunning(true)
		// is called.
		if (running) {
			setRunning(false);
		}
	}

	/**
	 * Runs the collision actions fulfilled so far (and updates the views) without waiting for the
	 * next step.
	 */
	public void checkShapeCollision() {
		handler.post(physicsTask);
	}

	public void clearSelection() {
		selectedBody = null;
	}

	public boolean hasSelection() {
		return (selectedBody != null);
	}

	public PhysicsBody getSelectedBody() {
		return selectedBody;
	}

	public LEPhysicsLight getOwner() {
		return owner;
	}

	/**
	 * Applies to every body with this name that already has a world body. Enabling moves it to
	 * posCurrent, taken as world units, with zero velocity. Disabling saves pos (world units from
	 * the last step) into posCurrent, then parks the body at a random point with x in [0, 3) and y
	 * in [1, 4) and deactivates it, so it stops colliding.
	 */
	public void setBodyEnabled(String bodyName, boolean enabled) {
		if (enabled) { // If enabled
			for (PhysicsBody body : description.getBodyList()) {
				if (body.getBodyName().equals(bodyName)) {
					if (body.getBody() != null) {
						Vec2 newRandomPos = new Vec2(body.getPosCurrent().x, body.getPosCurrent().y);
						body.getBody().setTransform(newRandomPos, 0.0f);
						body.getBody().setActive(true);
						body.getBody().setAwake(true);
						body.getBody().setLinearVelocity(new Vec2(0.0f, 0.0f));
						body.setEnable(true);
					}
				}
			}
		} else {
			for (PhysicsBody body : description.getBodyList()) {
				if (body.getBodyName().equals(bodyName)) {
					if (body.getBody() != null) {
						body.setPosCurrent(body.getPos());
						Vec2 randomSpeed = new Vec2((float) (Math.random() * 3.0), (float) (Math.random() * 3.0 + 1.0));
						body.getBody().setTransform(randomSpeed, 0.0f);

						body.getBody().setActive(false);
						body.getBody().setAwake(false);
						body.setEnable(false);
					}
				}
			}
		}
	}

	public void resetBodies() {
		dragActive = false;
		scale = 1.0;

		for (PhysicsBody item : description.getBodyList()) {
			if (item.getBody() != null) {

				// Skips the wall entry created by createWorldBounds, so the walls stay where they
				// are.
				if (item.getIdBody() != description.getIdWorld()) {

					if (item.isWasEnable() && !item.isEnable()) {
						// posOrigin is a pixel center, so it is converted first: (120, -230)
						// becomes (2.4, -4.6), which setBodyEnabled then uses.
						item.setPosCurrent(new PointF(item.getPosOrigin().x * 0.02f, item.getPosOrigin().y * 0.02f));

						setBodyEnabled(item.getBodyName(), true);
					} else {

						try {
							item.getBody().setLinearVelocity(new Vec2());
							item.getBody().setTransform(new Vec2(item.getPosOrigin().x * 0.02f, item.getPosOrigin().y * 0.02f), 0);

						} catch (ArrayIndexOutOfBoundsException e) {
							Log.w("Physics", "Bug with transform");
							e.printStackTrace();
						}
					}

				}
			}
		}
		// One step pushes the reset positions to the views; it also advances the simulation by one
		// tick.
		step();

		selectedBody = null;
	}

	public PhysicsCollisionListener getCollisionManager() {
		return collisionManager;
	}

	public void setDragEnabled(boolean dragEnabled) {
		this.dragEnabled = dragEnabled;
	}

	public void playBounceAnimation(final String elementToResetId) {
		final LayoutElement element = elements.get(elementToResetId);
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Checked on the handler thread: the bounce starts only on a visible view with no
				// animation, when the animation exists and no drag-and-drop drag is active.
				if (element.getAnimation() == null && bounceAnimation != null && element.isShown() && !dragActive) {
					element.startAnimation(bounceAnimation);

				}
			}
		});
	}

}
