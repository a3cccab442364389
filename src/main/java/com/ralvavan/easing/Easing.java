/*
 * Each constant computes its curve in ease by switching on itself, and Easing2 scales the result
 * to a start value and a change. Nothing clamps t, so values outside 0 to 1 run through the same
 * formulas.
 */
package com.ralvavan.easing;

/**
 * Easing curves: each maps the elapsed fraction of an animation (0 to 1) to the fraction of the
 * way covered.
 */
public enum Easing {
    LINEAR,
    QUADRATIC_IN,
    QUADRATIC_OUT,
    QUADRATIC_IN_OUT,
    CUBIC_OUT,
    BACK_OUT;

    /** Overshoot of BACK_OUT. */
    private static final float BACK = 1.70158f;

    public float ease(float t) {
        switch (this) {
            case QUADRATIC_IN:
                return t * t;
            case QUADRATIC_OUT:
                return t * (2 - t);
            case QUADRATIC_IN_OUT:
                return t < 0.5f ? 2 * t * t : -1 + (4 - 2 * t) * t;
            case CUBIC_OUT: {
                float u = t - 1;
                return u * u * u + 1;
            }
            case BACK_OUT: {
                float u = t - 1;
                // At t = 1, u = 0 gives exactly 1. Just before that, u is slightly negative, the
                // bracket is positive and the value rises above 1.
                return u * u * ((BACK + 1) * u + BACK) + 1;
            }
            default:
                return t;
        }
    }
}
