/*
 * Action of code TYPE_QUIT whose exit-all flag is fixed by the constructor and read through
 * shouldExitAll.
 */
package com.ralvavan.dp.reader.model.actions;

/**
 * Quits the current reader, or every reader.
 */
public class AveActionQuit extends AveActionDescription {
    private static final long serialVersionUID = 1L;

    private boolean exitAll;

    public AveActionQuit(boolean exitAll) {
        super(TYPE_QUIT);
        this.exitAll = exitAll;
    }

    public boolean shouldExitAll() {
        return exitAll;
    }
}
