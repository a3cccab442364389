/*
 * Describes a karaoke element by extending the sub-layout description with audio track sources,
 * time codes, autoplay settings and a PDF-audio flag. Tracks and time codes are live lists filled
 * through their getters. HighlightDetails and TimeCodes are static nested value types.
 * LEHighlightDescription also keeps a HighlightDetails, which stores its gradient direction as an
 * int array rebuilt into a Rect on each get.
 */
package com.ralvavan.dp.reader.model.layoutelements;

import android.graphics.Rect;

import com.ralvavan.dp.reader.model.FileSource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A karaoke: audio tracks, and the times its highlight zones light up while they play. It
 * autoplays (after a delay in ms), or in PDF-audio mode plays a track when its zone is tapped. Its
 * end runs the FinishedMedia actions.
 */
public class LEKaraokeDescription extends LESubLayoutDescription {
    private static final long serialVersionUID = 1L;

    private List<FileSource> audioTracks = new ArrayList<FileSource>();
    /**
     * Kept in its own list, separate from the tracks; nothing here keeps the two lists the same
     * length or sorted.
     */
    private List<TimeCodes> highlightTimes = new ArrayList<TimeCodes>();
    private boolean autoPlay;
    /**
     * Stays 0 until set, like every number in this class.
     */
    private long autoPlayDelay;
    private boolean pdfAudioCompatEnabled;

    public List<FileSource> getAudioTracks() {
        return audioTracks;
    }

    public List<TimeCodes> getHighlightTimes() {
        return highlightTimes;
    }

    public boolean isAutoPlay() {
        return autoPlay;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public long getAutoPlayDelay() {
        return autoPlayDelay;
    }

    public void setAutoPlayDelay(long autoPlayDelay) {
        this.autoPlayDelay = autoPlayDelay;
    }

    public boolean isPDFAudioCompatEnabled() {
        return pdfAudioCompatEnabled;
    }

    public void setPDFAudioCompatEnabled(boolean pdfAudioCompatEnabled) {
        this.pdfAudioCompatEnabled = pdfAudioCompatEnabled;
    }

    /**
     * How the zones of a karaoke light up: appearing and fading durations (ms), margin and corner
     * radius (px), and a gradient from the main to the second colour, whose direction scales
     * the zone's bounds (left, top, right, bottom).
     */
    public static class HighlightDetails implements Serializable {
        private static final long serialVersionUID = 1L;

        private int apparitionDuration;
        private int fadeDuration;
        private int margin;
        private int cornerRadius;
        private int mainColor;
        private int secondColor;
        /**
         * Defaults to {0, 0, 1, 1}, so before any set, getGradientDirection returns Rect(0, 0, 1,
         * 1) instead of failing on a null array.
         */
        private int[] gradient = { 0, 0, 1, 1 };

        public int getApparitionDuration() {
            return apparitionDuration;
        }

        public void setApparitionDuration(int apparitionDuration) {
            this.apparitionDuration = apparitionDuration;
        }

        public int getFadeDuration() {
            return fadeDuration;
        }

        public void setFadeDuration(int fadeDuration) {
            this.fadeDuration = fadeDuration;
        }

        public int getMargin() {
            return margin;
        }

        public void setMargin(int margin) {
            this.margin = margin;
        }

        public int getCornerRadius() {
            return cornerRadius;
        }

        public void setCornerRadius(int cornerRadius) {
            this.cornerRadius = cornerRadius;
        }

        public int getMainColor() {
            return mainColor;
        }

        public void setMainColor(int mainColor) {
            this.mainColor = mainColor;
        }

        public int getSecondColor() {
            return secondColor;
        }

        public void setSecondColor(int secondColor) {
            this.secondColor = secondColor;
        }

        /**
         * Returns the stored array itself, not a copy, so writing into it changes what
         * getGradientDirection returns next.
         */
        public int[] x() {
            return gradient;
        }

        // Kept as numbers, as android's Rect doesn't serialize.
        public Rect getGradientDirection() {
            // Returns a new Rect on each call: a stored {0, 0, 0, 1} gives Rect(0, 0, 0, 1).
            return new Rect(gradient[0], gradient[1], gradient[2], gradient[3]);
        }

        public void setGradientDirection(Rect direction) {
            // Copies the four edges, so later changes to direction do not reach the stored array;
            // a null direction throws NullPointerException.
            gradient = new int[] { direction.left, direction.top, direction.right, direction.bottom };
        }
    }

    /**
     * When (ms in the audio) the next zone lights up.
     */
    public static class TimeCodes implements Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * Immutable: the time is fixed by the constructor as an int of milliseconds, so it cannot
         * hold times past Integer.MAX_VALUE ms, about 24.8 days.
         */
        private int time;

        public TimeCodes(int time) {
            this.time = time;
        }

        public int getTime() {
            return time;
        }

    }
}
