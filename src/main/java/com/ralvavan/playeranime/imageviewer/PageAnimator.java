/*
 * Slides a viewer page on a background thread. Each tick, about 25 ms apart, it computes an eased
 * position between the start and target offsets. It posts that position to the viewer's handler,
 * which sets the viewer's offset and lays out the pages again. step is added to the progress t
 * each tick, so a step of 0.1 gives about eleven ticks. When t passes 1, or stop() clears running,
 * onFinished is posted to the handler.
 */
package com.ralvavan.playeranime.imageviewer;

public class PageAnimator {

	private int startPosition;
	private int targetPosition;
	private boolean running;
	private float step;
	private int position = 0;

	private Runnable onFinished = null;
	private AFAveImageViewer viewer;

	public PageAnimator(AFAveImageViewer viewer, int start, int end, float step) {
		this.setViewer(viewer);
		this.startPosition = start;
		this.position = start;
		this.targetPosition = end;
		this.step = step;
		this.running = false;
	}

	public void start() {
		if (!running) {
			running = true;
			new Thread(new Runnable() {
				@Override
				public void run() {
					animate();		
				}
			}).start();
			
		}
	}

	public void stop() {
		running = false;
	}

	/**
	 * synchronized is required because wait(25) needs this object's monitor; the timed wait is the
	 * pause between ticks.
	 */
	private synchronized void animate() {
		float t = 0.0f;
		while (t < 1.001f && running) {

			// sleep for 25ms
			try {
				wait(25l);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			// the real position is given by an easing function
			position = (int) easeInOutQuad(t, startPosition, targetPosition
					- startPosition, 1.0f);
			t += step;

			getViewer().handler.post(new Runnable() {
				public void run() {
					// set the real offset and layout the pages according to the
					// new offset
					getViewer().offset = position;
					getViewer().layoutPages();
				}
			});
		}
		running = false;
		if (onFinished != null)
			getViewer().handler.post(onFinished);
	}

	public static float easeInOutQuad(float t, float b, float c, float d) {
		// With d = 1, t is rescaled to 0..2. For example, t = 0.5 becomes 1, takes the second
		// branch and returns b + c/2, the midpoint.
		if ((t /= d / 2) < 1)
			return c / 2 * t * t + b;
		return -c / 2 * ((--t) * (t - 2) - 1) + b;
	}

	public void setOnFinished(Runnable onFinished) {
		this.onFinished = onFinished;
	}

	public void setViewer(AFAveImageViewer viewer) {
		this.viewer = viewer;
	}

	public AFAveImageViewer getViewer() {
		return viewer;
	}
}
