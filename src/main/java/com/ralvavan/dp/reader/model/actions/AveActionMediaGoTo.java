/*
 * Action of code TYPE_MEDIA_GO_TO whose position, play flag and full-screen permission each have a
 * plain setter.
 */
package com.ralvavan.dp.reader.model.actions;

/**
 * Brings a medium to a position (ms), playing or not, and says whether it may go full screen.
 */
public class AveActionMediaGoTo extends AveActionDescription {
    private static final long serialVersionUID = 1L;

    /**
     * Defaults to 0, the start of the medium.
     */
    private int targetPosition;
    /**
     * Defaults to false.
     */
    private boolean playing;
    /**
     * The only field that defaults to true, so full screen stays allowed unless
     * setAllowedFullScreen(false) is called.
     */
    private boolean allowedFullScreen = true;

    public AveActionMediaGoTo() {
        super(TYPE_MEDIA_GO_TO);
    }

    public int getTargetPosition() {
        return targetPosition;
    }

    public void setTargetPosition(int targetPosition) {
        this.targetPosition = targetPosition;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public boolean isAllowedFullScreen() {
        return allowedFullScreen;
    }

    public void setAllowedFullScreen(boolean allowedFullScreen) {
        this.allowedFullScreen = allowedFullScreen;
    }
}
