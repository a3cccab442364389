/*
 * Holds the reflow screen's widgets: a ReflowPopup, a ReflowHintBar and a ReflowButtonMenuBar, all
 * built against one activity and reader view. Most methods just pass a value or flag on to one of
 * them. The menu bar receives this manager, so it can reach the listener through getMenuListener.
 * ReflowController gets the popup through getTextPanel to position and show it.
 */
package com.ralvavan.dp.reader.reflow;

import com.ralvavan.dp.reader.ReaderActivity;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.utils.DisplayStateType;

public class ReflowUiManager {

    private ReaderActivity activity;
    private ReflowPopup textPanel;
    private ReflowHintBar layoutPanel;
    private ReflowButtonMenuBar.ReaderBarManager menuListener;
    private ReflowButtonMenuBar menuBar;
    private AVEDocument document;
    private ReaderView readerView;

    public ReflowUiManager(ReaderActivity activity,
                           ReaderView readerView,
                           AVEDocument document,
                           ReflowButtonMenuBar.ReaderBarManager menuListener) {
        this.activity = activity;
        this.readerView = readerView;
        this.menuListener = menuListener;
        this.document = document;

        // The widgets are created here and never replaced, so every method acts on the same
        // instances.
        textPanel = new ReflowPopup(this.activity, this.readerView);
        layoutPanel = new ReflowHintBar(this.activity, this.readerView);
        menuBar = new ReflowButtonMenuBar(this.activity, this.readerView, this);


    }

    public ReflowPopup getTextPanel() {
        return textPanel;
    }

    public void resetTextPanel() {
        textPanel.hidePopup();
    }



    /**
     * Enabling here puts the popup into its loading state; it does not change its visibility.
     */
    public void setTextPanelEnabled(boolean enabled) {
        textPanel.setLoading(enabled);
    }

    public void applyTextPanelValue(String message) {
        textPanel.setMessage(message);
    }

    public void applyLayoutPanelValue(String hint) {
        layoutPanel.setText(hint);
    }

    public void setLayoutPanelEnabled(boolean enabled) {
        // For the hint bar, enabled means visible.
        layoutPanel.setVisible(enabled);
    }

    public ReflowButtonMenuBar.ReaderBarManager getMenuListener() {
        return menuListener;
    }

    public void setMenuButtonEnabled(boolean enabled) {
        menuBar.enableButton(enabled);
    }

    public void hideBrowserBar(DisplayStateType displayStateType) {
        menuBar.hideBrowserBar(displayStateType);
    }

    public void showBrowserBar(DisplayStateType displayStateType) {
        menuBar.showBrowserBar(displayStateType);
    }
}
