package com.ralvavan.dp.reader.layoutelements;

import android.view.View;

import com.ralvavan.dp.reader.model.actions.AveGenAction;

import java.util.List;

/**
 * An element that takes generic actions: the controller hands it the action, and the task that
 * parses the action's XML hands back the parsed parameters.
 *
 * @param <R> the type of one parsed item
 */
public interface ActionResultListener<R> {

    /**
     * A generic action aimed at this element.
     *
     * @param view the view that sent the action, may be null
     */
    void onGenAction(View view, AveGenAction action);

    /**
     * The items a {@link ListLoadTask} parsed from the action, on the main thread.
     */
    void onActionResult(AveGenAction action, List<R> result);
}
