package com.ralvavan.dp.reader.annotations;

/**
 * Style, display, and animate a parent layout that will contain different views on top of the reader to manipulate
 * annotations.
 */
public interface AnnotationsPanelView {

    /**
     * Receives the user's panel actions; the panel itself does not change annotations.
     */
    public interface AnnotationsPanelListener
    {
        /**
         * Called when user wants to add an annotation.
         */
        void onAddRequested();
        /**
         * Called when user wants to delete an annotation.
         */
        void onDeleteRequested();
        /**
         * Called when the manipulation mode needs to be canceled.
         */
        void onCancelRequested();
    }

    /**
     * Specify an instance of {@link AnnotationsPanelListener} that will be notified when user modifies something in the panel.
     * @param listener - a {@link AnnotationsPanelListener} instance.
     */
    void addListener(AnnotationsPanelListener listener);

    /**
     * Specify if the panel can be edited, or it is only read-only.
     * @param editable - true if the panel will display the ability to edit annotations, or this property will be set to false.
     */
    void setEditable(boolean editable);

    /**
     * Display the panel if it hasn't been already.
     */
    void show();

    /**
     * Hide this panel.
     */
    void hide();

    /**
     * Redraws the panel's contents.
     */
    void refresh();

    /**
     * Sets the note count shown by the panel.
     */
    void setNumberOfNotes(int numberOfNotes);
}
