/*
 * Action of code TYPE_GENERIC that names its operation as text, not as a code. The type id, XML
 * and key are optional and set by setters. A copy constructor duplicates an action together with
 * its inherited targets, so one description can be reused with other settings.
 */
package com.ralvavan.dp.reader.model.actions;

/**
 * A generic action: a name (and type id) the target element understands, with its parameters as
 * the action's XML. The key picks, for a "webAction", which of the element's action lists to run.
 */
public class AveGenAction extends AveActionDescription {
    private static final long serialVersionUID = 1L;

    /**
     * Set only by the constructors; there is no setter.
     */
    private String actionName;
    private String typeId;
    private String actionXml;
    private String actionKey;

    public AveGenAction(String actionName) {
        super(TYPE_GENERIC);
        this.actionName = actionName;
    }

    /**
     * A copy of the given action, targets included.
     */
    public AveGenAction(AveGenAction action) {
        // Chaining to the name constructor keeps the copy's code at TYPE_GENERIC. The private
        // fields are read directly because the source is the same class.
        this(action.actionName);
        this.typeId = action.typeId;
        this.actionXml = action.actionXml;
        this.actionKey = action.actionKey;
        // The inherited fields can only be reached through their accessors, so each one is copied
        // by getter and setter in turn. String values are shared, not duplicated.
        setTriggerType(action.getTriggerType());
        setContentId(action.getContentID());
        setGroupID(action.getGroupID());
        setChannel(action.getChannel());
        setStatTag(action.getStatTag());
    }

    public String getActionName() {
        return actionName;
    }

    public String getTypeId() {
        return typeId;
    }

    public void setTypeId(String typeId) {
        this.typeId = typeId;
    }

    public String getActionXml() {
        return actionXml;
    }

    public void setActionXml(String actionXml) {
        this.actionXml = actionXml;
    }

    public String getActionKey() {
        return actionKey;
    }

    public void setActionKey(String actionKey) {
        this.actionKey = actionKey;
    }

    @Override
    public String toString() {
        // Prints the name, e.g. "AveGenAction(play)", because every instance has the same code.
        return "AveGenAction(" + actionName + ")";
    }
}
