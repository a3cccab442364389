/*
 * Drives a clock-based animation: startAnimation records a start time, and onFrame reads the
 * uptime clock, finds the position in the cycle, writes the interpolated values and reschedules
 * itself every 16 ms until the cycle ends. A paused or stopped animation keeps its elapsed time in
 * _seek, which startAnimation() resumes from, and setting new values resets it to 0. Frames run on
 * the main thread and the fields carry no locking, so calls belong on that thread.
 */
package com.ralvavan.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.ralvavan.easing.Easing;

import java.util.ArrayList;
import java.util.List;

/**
 * Animates several values together, each from its start to its end value, over a duration, on
 * the main thread. The listeners get the current values at each frame; the target they are told
 * is this animation.
 */
public class AnimationMultiple {

    public interface AnimationMultipleListener {

        void onAnimationMultipleStarted(Object animation);

        void onAnimationMultipleChanged(Object animation, float[] values);

        /** The animation reached its end. */
        void onAnimationMultipleEnded(Object animation);

        /** The animation was stopped before its end. */
        void onAnimationMultipleStopped(Object animation);
    }

    private static final int FRAME_DELAY = 16;

    private final Handler _handler = new Handler(Looper.getMainLooper());
    /**
     * Held strongly and copied before each notification, so a listener may add another during a
     * callback.
     */
    private final List<AnimationMultipleListener> _listeners = new ArrayList<AnimationMultipleListener>();

    /**
     * Empty until values are set, so computing values before that writes nothing.
     */
    private float[] _from = new float[0];
    private float[] _to = new float[0];
    private float[] _values = new float[0];
    private int _duration;
    private Easing _easing = Easing.LINEAR;
    private boolean _loop = false;
    private boolean _reversed = false;

    private boolean _running = false;
    /** Elapsed time of the current cycle, in ms, when the animation was last paused or sought. */
    private long _seek = 0;
    private long _startTime;

    private final Runnable _frame = new Runnable() {
        @Override
        public void run() {
            onFrame();
        }
    };

    public AnimationMultiple() {
    }

    /**
     * Only sets the values; nothing runs until startAnimation() is called.
     */
    public AnimationMultiple(float from, float to, int duration) {
        set(new float[]{from}, new float[]{to}, new float[1], duration);
    }

    public void addAnimationMultipleListener(AnimationMultipleListener listener) {
        _listeners.add(listener);
    }

    public void setAnimationEasing(Easing easing) {
        _easing = easing;
    }

    /** Starts again from the beginning each time the end is reached. */
    public void setLoop(boolean loop) {
        _loop = loop;
    }

    /** Comes back to the start values after reaching the end values, in the same duration. */
    public void setReversed(boolean reversed) {
        _reversed = reversed;
    }

    private void set(float[] from, float[] to, float[] values, int duration) {
        _from = from;
        _to = to;
        _values = values;
        _duration = duration;
        _seek = 0;
    }

    public void startAnimation(float from, float to, int duration) {
        set(new float[]{from}, new float[]{to}, new float[1], duration);
        startAnimation();
    }

    public void startAnimation(float from1, float to1, float from2, float to2, int duration) {
        set(new float[]{from1, from2}, new float[]{to1, to2}, new float[2], duration);
        startAnimation();
    }

    /**
     * @param values the array the current values are written into and given to the listeners
     */
    public void startAnimation(float[] from, float[] to, float[] values, int duration) {
        set(from, to, values, duration);
        startAnimation();
    }

    /**
     * Starts (or resumes after a pause) with the values set last.
     */
    public void startAnimation() {
        // Removes a pending frame so restarting a running animation never leaves two frame loops.
        _handler.removeCallbacks(_frame);
        _running = true;
        // Subtracting _seek resumes where a pause left off. After a natural end _seek equals the
        // cycle length, so calling this alone ends again at once; seekToStart or new values start
        // over.
        _startTime = SystemClock.uptimeMillis() - _seek;
        for (AnimationMultipleListener listener : new ArrayList<AnimationMultipleListener>(_listeners)) {
            listener.onAnimationMultipleStarted(this);
        }
        onFrame();
    }

    /**
     * Stops at the current values, to be resumed by startAnimation().
     */
    public void pauseAnimation() {
        if (_running) {
            _seek = SystemClock.uptimeMillis() - _startTime;
            _running = false;
            _handler.removeCallbacks(_frame);
        }
    }

    public void stopAnimation() {
        boolean wasRunning = _running;
        pauseAnimation();
        // Listeners hear stopped only if it was running; the values stay where they were and _seek
        // keeps the position, so startAnimation() resumes rather than restarting.
        if (wasRunning) {
            for (AnimationMultipleListener listener : new ArrayList<AnimationMultipleListener>(_listeners)) {
                listener.onAnimationMultipleStopped(this);
            }
        }
    }

    public boolean isAnimationRunning() {
        return _running;
    }

    /**
     * @return the elapsed time of the current cycle, in ms
     */
    public long getSeek() {
        return _running ? SystemClock.uptimeMillis() - _startTime : _seek;
    }

    /**
     * Moves to that elapsed time and gives the listeners the values there.
     */
    public void seekTo(int time) {
        // Clamped to one cycle: with duration 300 and reversed, seekTo(700) lands at 600. Moving
        // _startTime lets a running animation continue from there, and the running state is
        // unchanged.
        _seek = Math.max(0, Math.min(time, cycleLength()));
        _startTime = SystemClock.uptimeMillis() - _seek;
        computeValues(_seek);
        notifyChanged();
    }

    public void seekToStart() {
        seekTo(0);
    }

    public float getFinalVal(int index) {
        return _to[index];
    }

    private int cycleLength() {
        // Reversed plays forward then back, so one cycle lasts twice the duration.
        return _reversed ? 2 * _duration : _duration;
    }

    private void onFrame() {
        if (!_running) {
            return;
        }
        long elapsed = SystemClock.uptimeMillis() - _startTime;
        int cycle = cycleLength();
        boolean ended = elapsed >= cycle;
        // The cycle > 0 check avoids a modulo by zero. Example: cycle 400, elapsed 450 becomes 50,
        // and the start time moves so the next frame continues from 50 ms in.
        if (ended && _loop && cycle > 0) {
            elapsed = elapsed % cycle;
            _startTime = SystemClock.uptimeMillis() - elapsed;
            ended = false;
        }
        // On the end frame the values are computed at exactly the cycle length, so the fraction
        // lands on 1, or on 0 when reversed, rather than past it.
        computeValues(ended ? cycle : elapsed);
        notifyChanged();
        if (ended) {
            _running = false;
            _seek = cycle;
            for (AnimationMultipleListener listener : new ArrayList<AnimationMultipleListener>(_listeners)) {
                listener.onAnimationMultipleEnded(this);
            }
        } else {
            _handler.postDelayed(_frame, FRAME_DELAY);
        }
    }

    private void computeValues(long elapsed) {
        float fraction;
        // A duration of 0 or less jumps straight to the fraction 1, or 0 when reversed.
        if (_duration <= 0) {
            fraction = _reversed ? 0f : 1f;
        } else if (elapsed <= _duration) {
            fraction = (float) elapsed / _duration;
        } else {
            // Example with duration 200, reversed, from 0 to 10, and an easing that returns its
            // input: elapsed 100 gives 0.5 (value 5), 300 gives 1 - 100/200 = 0.5 (value 5), and
            // 400 gives 0 (value 0).
            fraction = 1f - (float) (elapsed - _duration) / _duration;
        }
        float eased = _easing.ease(Math.max(0f, Math.min(1f, fraction)));
        // Writes into the caller's values array, the same one every listener gets each frame; _to
        // must be at least as long as the shorter of _from and _values.
        for (int i = 0; i < _from.length && i < _values.length; i++) {
            _values[i] = _from[i] + (_to[i] - _from[i]) * eased;
        }
    }

    private void notifyChanged() {
        for (AnimationMultipleListener listener : new ArrayList<AnimationMultipleListener>(_listeners)) {
            listener.onAnimationMultipleChanged(this, _values);
        }
    }
}
