/*
 * Declares how an element hands over the actions it sends, either one at a time or as a list, to
 * whatever runs them.
 */
package com.ralvavan.dp.reader.layoutelements;

import android.view.View;

import com.ralvavan.dp.reader.model.actions.AveActionDescription;

import java.util.List;

/**
 * Receives the actions an element sends (a tap, the end of a medium, a marker). The
 * AveActionController runs them; other listeners registered under this type in
 * DispatchListenersManager are told of each action it runs.
 */
public interface ActionDescriptionListener {

    /**
     * @param view the element that sent the action, may be null
     */
    void performAction(View view, AveActionDescription aveActionDescription);

    /**
     * Takes several actions at once; it is the list form of performAction.
     */
    void performActions(View view, List<AveActionDescription> aveActionDescriptions);
}
