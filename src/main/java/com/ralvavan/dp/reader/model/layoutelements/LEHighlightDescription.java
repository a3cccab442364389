/*
 * Describes a highlight element as a list of entries, each pairing page zones with an audio track
 * index. It also keeps one HighlightDetails, taken from the karaoke description, that describes
 * how the zones light up. Entries are added through the live list returned by getHighlights.
 */
package com.ralvavan.dp.reader.model.layoutelements;

import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.LayoutElementDescription;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The zones a karaoke lights up, in order, with how they light up.
 */
public class LEHighlightDescription extends LayoutElementDescription {
    private static final long serialVersionUID = 1L;

    private List<HighlightEntry> highlights = new ArrayList<HighlightEntry>();
    private LEKaraokeDescription.HighlightDetails highlightDetails;

    public List<HighlightEntry> getHighlights() {
        return highlights;
    }

    public LEKaraokeDescription.HighlightDetails getHighlightDetails() {
        return highlightDetails;
    }

    public void setHighlightDetails(LEKaraokeDescription.HighlightDetails highlightDetails) {
        this.highlightDetails = highlightDetails;
    }

    /**
     * One highlight: its zones on the page and the index of the audio track it plays.
     */
    public static class HighlightEntry implements Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * A live list with no setter; zones are added to it directly.
         */
        private List<Constants.Rect> zones = new ArrayList<Constants.Rect>();
        /**
         * An index into a track list; it starts at 0, and nothing here checks it against that
         * list's size.
         */
        private int track;

        public List<Constants.Rect> getZones() {
            return zones;
        }

        public int getTrack() {
            return track;
        }

        public void setTrack(int track) {
            this.track = track;
        }
    }
}
