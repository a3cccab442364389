/*
 * A JavaScript command whose four values are set one by one and then written into the call text by
 * getJSAction.
 */
package com.ralvavan.dp.reader.model.actions.motioncomposer;

/**
 * Moves the composition to a scene, slide and state, paused there or not.
 */
public class MCActionGoTo extends MotionComposerAction {

    private int sceneIndex;
    private int slideIndex;
    private int stateIndex;
    private boolean andPause;

    public MCActionGoTo() {
        // TYPE_JAVASCRIPT, so this command runs through its own getJSAction override.
        super(TYPE_JAVASCRIPT, "goTo");
    }

    public void setSceneIndex(int sceneIndex) {
        this.sceneIndex = sceneIndex;
    }

    public void setSlideIndex(int slideIndex) {
        this.slideIndex = slideIndex;
    }

    public void setStateIndex(int stateIndex) {
        this.stateIndex = stateIndex;
    }

    public void setAndPause(boolean andPause) {
        this.andPause = andPause;
    }

    /**
     * @return e.g. "goTo(2, 0, 1, true);".
     */
    @Override
    public String getJSAction() {
        // If no setter has run, this gives "goTo(0, 0, 0, false);", because ints default to 0 and
        // booleans print as true or false.
        return getName() + "(" + sceneIndex + ", " + slideIndex + ", " + stateIndex + ", " + andPause + ");";
    }
}
