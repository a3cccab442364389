/*
 * Action of code TYPE_SET_TAP_ACTIONS that holds a list of nested actions and a count of how many
 * taps they serve.
 */
package com.ralvavan.dp.reader.model.actions;

import java.util.ArrayList;
import java.util.List;

/**
 * Gives its target actions to run on its next taps, a given number of times.
 */
public class AveActionSetTapActions extends AveActionDescription {
    private static final long serialVersionUID = 1L;

    /**
     * Starts as an empty list; the getter returns this same list, so callers can add to it
     * directly.
     */
    private List<AveActionDescription> tapActions = new ArrayList<AveActionDescription>();
    /**
     * Defaults to 1, a single run.
     */
    private int numberOfExecutions = 1;

    public AveActionSetTapActions() {
        super(TYPE_SET_TAP_ACTIONS);
    }

    public List<AveActionDescription> getTapActions() {
        return tapActions;
    }

    public void setTapActions(List<AveActionDescription> tapActions) {
        // Replaces the list reference itself, so later changes to the caller's list show up here.
        this.tapActions = tapActions;
    }

    public int getNumberOfExecutions() {
        return numberOfExecutions;
    }

    public void setNumberOfExecutions(int numberOfExecutions) {
        this.numberOfExecutions = numberOfExecutions;
    }
}
