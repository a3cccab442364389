/*
 * Each method divides t by d, runs the result through one Easing curve, scales it by the change c
 * and adds the start b. At t = 0 this gives b, and at t = d it gives b + c.
 */
package com.ralvavan.playeranime;

import com.ralvavan.easing.Easing;

/**
 * Easing curves of the player, in the (t, b, c, d) form: at time t of a run lasting d, the value
 * that went from b by the change c.
 */
public class Easing2
{
	/** Slow start and end, for snapping back and sliding between pages. */
	public static float easeSmooth(float t, float b, float c, float d)
	{
		return b + c * Easing.QUADRATIC_IN_OUT.ease(t / d);
	}

	/** Overshoots a little then settles, for rebounds. */
	public static float easeBounce(float t, float b, float c, float d)
	{
		return b + c * Easing.BACK_OUT.ease(t / d);
	}

	/** Fast start and slow end, for zooming onto a page. */
	public static float easeZoom(float t, float b, float c, float d)
	{
		return b + c * Easing.CUBIC_OUT.ease(t / d);
	}

	/**
	 * @param type the document's easing number: 1 linear, 2 quadratic in, 3 quadratic out,
	 *            4 quadratic in and out, 5 cubic out, 6 back out; any other is linear
	 */
	public static float interpolate(int type, float t, float b, float c, float d)
	{
		// Type 4 picks values()[3], which is QUADRATIC_IN_OUT; 0 or 7 falls back to LINEAR.
		Easing easing = (type >= 1 && type <= Easing.values().length) ? Easing.values()[type - 1] : Easing.LINEAR;
		return b + c * easing.ease(t / d);
	}
}
