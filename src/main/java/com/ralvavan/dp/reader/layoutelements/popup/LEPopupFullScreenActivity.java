/*
 * Makes the inherited popup activity cover the whole screen by answering true to its full-screen
 * check.
 */
package com.ralvavan.dp.reader.layoutelements.popup;

/**
 * A popup action's content over the whole screen (popup type 2); it slides in from the bottom
 * (ReaderEngineUtils.startFullScreenPopupActivity) and closes by back.
 */
public class LEPopupFullScreenActivity extends LEPopupActivity {

    @Override
    protected boolean isFullScreen() {
        return true;
    }
}
