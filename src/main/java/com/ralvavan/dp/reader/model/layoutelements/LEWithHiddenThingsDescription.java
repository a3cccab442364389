/*
 * Models a find-the-items game on top of a sub-layout. Items are kept twice: once in the ordered
 * items list, and again as keys of hiddenThings, which maps each item to the spots it hides in.
 * Nothing here keeps the two in step. Both collections are created empty and filled through their
 * getters. Map lookups go through HiddenThingItem.equals and hashCode, which compare titles only.
 * The marker image and the two action lists complete the game.
 */
package com.ralvavan.dp.reader.model.layoutelements;

import com.ralvavan.dp.reader.model.FileSource;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A game of things to find in a sub-layout: its items, in order, with the spots each hides in, the
 * marker image put on a found spot, and the actions run at the end and on reset.
 */
public class LEWithHiddenThingsDescription extends LESubLayoutDescription {
    private static final long serialVersionUID = 1L;

    /**
     * Created empty and never replaced; adding an item here doesn't add it to hiddenThings, and
     * the reverse holds too.
     */
    private List<HiddenThingItem> items = new ArrayList<HiddenThingItem>();
    /**
     * LinkedHashMap keeps items in the order they were first put. Keys compare by title, so a
     * second item with the same title reuses the first key, and put replaces that key's spot list.
     */
    private Map<HiddenThingItem, List<HiddenThingSpot>> hiddenThings = new LinkedHashMap<HiddenThingItem, List<HiddenThingSpot>>();
    private FileSource marker;
    private List<AveActionDescription> finishedActions = new ArrayList<AveActionDescription>();
    private List<AveActionDescription> resetActions = new ArrayList<AveActionDescription>();

    public List<HiddenThingItem> getItems() {
        return items;
    }

    public Map<HiddenThingItem, List<HiddenThingSpot>> getHiddenThings() {
        return hiddenThings;
    }

    public FileSource getMarker() {
        return marker;
    }

    public void setMarker(FileSource marker) {
        this.marker = marker;
    }

    public List<AveActionDescription> getFinishedActions() {
        return finishedActions;
    }

    public List<AveActionDescription> getResetActions() {
        return resetActions;
    }

    /**
     * An item to find: its title, image, and the actions its tap runs. Items are told apart by title.
     */
    public static class HiddenThingItem implements Serializable {
        private static final long serialVersionUID = 1L;

        private String title;
        private FileSource image;
        private List<AveActionDescription> tapActions = new ArrayList<AveActionDescription>();

        /**
         * The title is final in effect (no setter), which keeps an item's hashCode stable while it
         * is a map key.
         */
        public HiddenThingItem(String title) {
            this.title = title;
        }

        public String getTitle() {
            return title;
        }


        public FileSource getImage() {
            return image;
        }

        public void setImage(FileSource image) {
            this.image = image;
        }

        public List<AveActionDescription> getTapActions() {
            return tapActions;
        }

        @Override
        public String toString() {
            // Returns the title itself, so it may return null.
            return title;
        }

        @Override
        public boolean equals(Object o) {
            // Only the titles matter: two items with equal titles are equal even with different
            // images or tap actions, and two null titles are equal.
            return o instanceof HiddenThingItem && (title == null ? ((HiddenThingItem) o).title == null : title.equals(((HiddenThingItem) o).title));
        }

        @Override
        public int hashCode() {
            // Agrees with equals: equal titles give equal hashes, and a null title hashes to 0.
            return title == null ? 0 : title.hashCode();
        }
    }

    /**
     * A spot where an item hides: the id of the element showing it, and the actions its tap runs.
     */
    public static class HiddenThingSpot implements Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * Set only by the constructor; no check that it names an existing element.
         */
        private String reference;
        private List<AveActionDescription> tapActions = new ArrayList<AveActionDescription>();

        public HiddenThingSpot(String reference) {
            this.reference = reference;
        }

        public String getReference() {
            return reference;
        }


        public List<AveActionDescription> getTapActions() {
            return tapActions;
        }
    }
}
