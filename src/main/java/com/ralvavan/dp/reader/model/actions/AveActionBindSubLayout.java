/*
 * Action of code TYPE_BIND_SUBLAYOUT whose only data is the id to bind to. The sub-layout being
 * bound comes from the inherited target fields.
 */
package com.ralvavan.dp.reader.model.actions;

/**
 * Binds its target sub-layout to another one (by id), so that both show the same page.
 */
public class AveActionBindSubLayout extends AveActionDescription {
    private static final long serialVersionUID = 1L;

    /**
     * Null until the setter runs.
     */
    private String targetToBindTo;

    public AveActionBindSubLayout() {
        super(TYPE_BIND_SUBLAYOUT);
    }

    public String getTargetToBindTo() {
        return targetToBindTo;
    }

    public void setTargetToBindTo(String targetToBindTo) {
        this.targetToBindTo = targetToBindTo;
    }
}
