package com.ralvavan.utils.players;

/**
 * The settings of a comic player: whether the mask around the shown part is drawn, and whether the
 * keypad (trackball) moves through the comic.
 */
public class PlayerSettings {

    public interface OnPlayerSettingsListener {
        public void onPlayerSettingsChanged(PlayerSettings playerSettings);
    }

    private final boolean _displayMask;
    private final boolean _keypadActivated;

    public PlayerSettings(boolean displayMask, boolean keypadActivated) {
        _displayMask = displayMask;
        _keypadActivated = keypadActivated;
    }

    public boolean isDisplayMask() {
        return _displayMask;
    }

    public boolean isKeypadActivated() {
        return _keypadActivated;
    }
}
