/*
 * Holds the data of one slider element: a list of cells, each with a title, a description, an
 * image source and a list of action descriptions. All values are read and filled through getters
 * and setters. The cells list is handed out live, so callers add cells with getCells().add on it.
 */
package com.ralvavan.dp.reader.model.layoutelements;

import com.ralvavan.dp.reader.model.FileSource;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A band of image cells drifting back and forth; a tapped cell runs its actions.
 */
public class LEAnimatedSliderDescription extends LayoutElementDescription {
    private static final long serialVersionUID = 1L;

    /**
     * Starts empty and has no setter, so it is never replaced and the getter always returns this
     * same list.
     */
    private List<Cell> cells = new ArrayList<Cell>();

    public List<Cell> getCells() {
        return cells;
    }

    /**
     * A cell: its image, title, description and actions. It belongs to its slider.
     */
    public class Cell implements Serializable {
        /**
         * Cell is a non-static inner class, so it is created as slider.new Cell() and keeps a
         * reference to that slider; serializing a cell also writes the slider.
         */
        private static final long serialVersionUID = 1L;

        private String title;
        private String description;
        private FileSource imagePath;
        private List<AveActionDescription> actions = new ArrayList<AveActionDescription>();

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public FileSource getImagePath() {
            return imagePath;
        }

        public void setImagePath(FileSource imagePath) {
            this.imagePath = imagePath;
        }

        public List<AveActionDescription> getActions() {
            return actions;
        }

        /**
         * Replaces the list outright; passing null makes getActions return null instead of the
         * empty list set at construction.
         */
        public void setActions(List<AveActionDescription> actions) {
            this.actions = actions;
        }
    }
}
