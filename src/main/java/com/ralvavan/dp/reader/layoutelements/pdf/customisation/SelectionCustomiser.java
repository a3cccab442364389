package com.ralvavan.dp.reader.layoutelements.pdf.customisation;

import com.ralvavan.dp.reader.model.annotations.IAnnotation;

/**
 * What a text selection on a PDF page offers besides copying.
 */
public class SelectionCustomiser {

    /**
     * Asked (through DispatchListenersManager) to make a note of the selected text.
     */
    public interface OnCreateNoteRequest {

        /**
         * @return whether the note is being made
         */
        boolean onCreateNote(IAnnotation annotation);
    }
}
