/*
 * Turns a name into a motion composer command through one static method. It always returns a new
 * object, and every name not matched gives a JavaScript call.
 */
package com.ralvavan.dp.reader.model.actions.motioncomposer;

/**
 * Builds the motion composer action named in a generic action's XML.
 */
public class MotionComposerActionFactory {

    /**
     * "callAction" and "goTo" give their own classes, "willAppear" the will-appear command, any
     * other name a call of the page's function of that name.
     */
    public static MotionComposerAction CreateAction(String name) {
        // The matches are case-sensitive, so "GoTo" becomes a JavaScript call. Putting the
        // constant first means a null name throws nothing here.
        if ("callAction".equals(name)) {
            return new MCActionCall();
        } else if ("goTo".equals(name)) {
            return new MCActionGoTo();
        } else if ("willAppear".equals(name)) {
            return new MotionComposerAction(MotionComposerAction.TYPE_WILL_APPEAR, name);
        }
        // A null name also ends here, and its getJSAction text is "null();".
        return new MotionComposerAction(MotionComposerAction.TYPE_JAVASCRIPT, name);
    }
}
