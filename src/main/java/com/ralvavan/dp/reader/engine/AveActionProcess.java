/*
 * Subclasses must implement the three-argument execute. The view-taking overload forwards to it by
 * default, so a subclass that needs the sending view overrides that overload instead. prepare and
 * finish do nothing unless overridden.
 */
package com.ralvavan.dp.reader.engine;

import android.content.Context;
import android.view.View;

import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;

/**
 * What AveActionController does for one type of action: prepare runs once before the targets,
 * execute once per target element, finish once after them.
 */
public abstract class AveActionProcess {

    public void prepare(Context context, AveActionDescription aveActionDescription) {
    }

    public abstract void execute(Context context, LayoutElement<?> layoutElement, AveActionDescription aveActionDescription);

    /**
     * Called with the view that sent the action; processes that don't need it run the form without
     * the view.
     */
    public void execute(Context context, View view, LayoutElement<?> layoutElement, AveActionDescription aveActionDescription) {
        // Drops the view and forwards; an override that still wants this default work calls super.
        execute(context, layoutElement, aveActionDescription);
    }

    public void finish(Context context, AveActionDescription aveActionDescription) {
    }
}
