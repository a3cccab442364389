/*
 * Base command for a motion composition: a final type code and name. getJSAction turns the name
 * into a call with no arguments, and subclasses override it to add arguments.
 */
package com.ralvavan.dp.reader.model.actions.motioncomposer;

/**
 * A command for a motion composition: run one of its action lists (type 0), run its will-appear
 * actions (type 1), or any other, run in its page as JavaScript.
 */
public class MotionComposerAction {

    public static final int TYPE_CALL = 0;
    public static final int TYPE_WILL_APPEAR = 1;
    public static final int TYPE_JAVASCRIPT = 2;

    /**
     * Both fields are final, so a command's type and name never change after construction.
     */
    private final int typeAction;
    private final String name;

    public MotionComposerAction(int typeAction, String name) {
        this.typeAction = typeAction;
        this.name = name;
    }

    public int getTypeAction() {
        return typeAction;
    }

    public String getName() {
        return name;
    }

    /**
     * @return the call of the page's function of this name, e.g. "play();".
     */
    public String getJSAction() {
        // Uses the name as given, so a name from the factory such as "pause" becomes "pause();".
        return name + "();";
    }
}
