/*
 * Holds an ordered list of cells, each with a title, a description and its own action list, plus a
 * text-scaling flag. Cell is an inner, non-static class, so each cell is created through a
 * synopsis instance and keeps a hidden reference to it.
 */
package com.ralvavan.dp.reader.model.layoutelements;

import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A list of text cells; a tapped cell runs its actions. The text may follow the zoom.
 */
public class LESynopsisDescription extends LayoutElementDescription {
    private static final long serialVersionUID = 1L;

    /**
     * Created empty and filled through the live list getCells returns; there is no setter.
     */
    private List<Cell> cells = new ArrayList<Cell>();
    /**
     * False until setScaleText is called.
     */
    private boolean scaleText;

    public List<Cell> getCells() {
        return cells;
    }

    public boolean getScaleText() {
        return scaleText;
    }

    public void setScaleText(boolean scaleText) {
        this.scaleText = scaleText;
    }

    /**
     * A cell: its title, description and actions. It belongs to its synopsis.
     */
    public class Cell implements Serializable {
        private static final long serialVersionUID = 1L;

        private String title;
        private String description;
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

        public List<AveActionDescription> getActions() {
            return actions;
        }

        /**
         * Unlike the outer list, a cell's action list can be replaced, and passing null here makes
         * getActions return null.
         */
        public void setActions(List<AveActionDescription> actions) {
            this.actions = actions;
        }
    }
}
