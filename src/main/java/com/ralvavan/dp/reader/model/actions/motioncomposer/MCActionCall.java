/*
 * A call command whose only data is the id of the action list to run; it is null until set.
 */
package com.ralvavan.dp.reader.model.actions.motioncomposer;

/**
 * Runs the composition's action list of the given id.
 */
public class MCActionCall extends MotionComposerAction {

    private String listIdToExecute;

    public MCActionCall() {
        // Uses the type TYPE_CALL and the name "callAction", the same name the factory checks for.
        super(TYPE_CALL, "callAction");
    }

    public String getListIdToExecute() {
        return listIdToExecute;
    }

    public void setListIdToExecute(String listIdToExecute) {
        this.listIdToExecute = listIdToExecute;
    }
}
