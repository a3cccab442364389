/*
 * Carries the parameters of one layout element's animation as plain settable values: timing,
 * playback flags, easing and alpha mode codes, a motion path, a scale pair and an offset pair.
 * Nothing here interprets them. The codes keep the meanings given in the class comment and are
 * stored unchecked.
 */
package com.ralvavan.dp.reader.model;

import android.graphics.Path;

import java.io.Serializable;

/**
 * The animation a layout element plays: along a path, scaling about an offset pivot, and fading
 * (alpha type 1 in, 2 out). Easing 1/2/3 is quadratic in/out/in-out.
 */
public class AnimationDescription implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Duration and delay are longs with no unit fixed here; both start at 0.
     */
    private long duration;
    private long delay;
    private boolean looped;
    private boolean reversed;
    private boolean autoPlay;
    /**
     * A new description has 0 here and in alphaAnimType, which is none of the listed codes.
     */
    private int easing;
    private int alphaAnimType;
    // A Path doesn't serialize: a description sent to another screen keeps no path.
    private transient Path path;
    /**
     * Scale defaults to 1 on both axes, which is the identity, and the offset defaults to 0.
     */
    private float scaleX = 1;
    private float scaleY = 1;
    private float offsetX;
    private float offsetY;

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getDelay() {
        return delay;
    }

    public void setDelay(long delay) {
        this.delay = delay;
    }

    public boolean isLooped() {
        return looped;
    }

    public void setLooped(boolean looped) {
        this.looped = looped;
    }

    public boolean isReversed() {
        return reversed;
    }

    public void setReversed(boolean reversed) {
        this.reversed = reversed;
    }

    public boolean isAutoPlay() {
        return autoPlay;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public int getEasing() {
        return easing;
    }

    public void setEasing(int easing) {
        this.easing = easing;
    }

    public int getAlphaAnimType() {
        return alphaAnimType;
    }

    public void setAlphaAnimType(int alphaAnimType) {
        this.alphaAnimType = alphaAnimType;
    }

    public Path getPath() {
        return path;
    }

    public void setPath(Path path) {
        this.path = path;
    }

    public float getScaleX() {
        return scaleX;
    }

    public float getScaleY() {
        return scaleY;
    }

    /**
     * Scale and offset are set only as x/y pairs, each setter writing both axes at once.
     */
    public void setScale(float scaleX, float scaleY) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }

    public float getOffsetX() {
        return offsetX;
    }

    public float getOffsetY() {
        return offsetY;
    }

    public void setOffset(float offsetX, float offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }
}
