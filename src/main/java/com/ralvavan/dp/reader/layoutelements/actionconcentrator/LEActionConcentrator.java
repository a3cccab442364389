/*
 * Layout element that reacts to a generic action by parsing its XML into a key on a posted task,
 * then running the Ave actions its description lists for that key. onGenAction calls
 * runGenActionAsync, which creates an ActionConcentratorParser with this element as listener, and
 * the parsed list comes back to onActionResult.
 */
package com.ralvavan.dp.reader.layoutelements.actionconcentrator;

import android.content.Context;
import android.view.View;

import com.ralvavan.dp.reader.layoutelements.ActionResultListener;
import com.ralvavan.dp.reader.layoutelements.LEDefault;
import com.ralvavan.dp.reader.model.actions.AveGenAction;
import com.ralvavan.dp.reader.model.layoutelements.LEActionConcentratorDescription;

import java.util.List;

public class LEActionConcentrator extends LEDefault implements ActionResultListener<String>
{

    public LEActionConcentrator(Context context)
    {
        super(context);
    }

    /**
     * Parsing is posted to the handler, so it never runs inside the caller's frame; results come
     * back through onActionResult.
     */
    public void runGenActionAsync(final AveGenAction action)
    {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                ActionConcentratorParser executor = new ActionConcentratorParser(action);
                // Registering this element as listener routes the parsed key to onActionResult.
                executor.setListener(LEActionConcentrator.this);
                executor.execute();
            }
        };

        _handler.post(runnable);

    }

    @Override
    public void onActionResult(AveGenAction action, List<String> data)
    {
        // A null or empty list runs nothing; only item 0 is used, matching the parser's
        // single-item list.
        if(data != null && data.size() > 0)
            performOnAveActions(((LEActionConcentratorDescription) getLayoutElementDescription()).getAveActionsList(data.get(0)));
    }

    @Override
    public void onGenAction(View view, final AveGenAction action) {
        runGenActionAsync(action);
    }
}
