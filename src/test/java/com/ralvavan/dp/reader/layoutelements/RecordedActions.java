package com.ralvavan.dp.reader.layoutelements;

import android.view.View;

import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.actions.AveActionGoToWeb;

import java.util.ArrayList;
import java.util.List;

/** An element's action listener that records what it is sent, in order. */
public class RecordedActions implements ActionDescriptionListener {

    public final List<AveActionDescription> actions = new ArrayList<AveActionDescription>();
    /** The target of each action when it was performed (the games reuse action objects). */
    public final List<String> targets = new ArrayList<String>();

    @Override
    public void performAction(View view, AveActionDescription action) {
        actions.add(action);
        targets.add(action.getContentID());
    }

    @Override
    public void performActions(View view, List<AveActionDescription> list) {
        for (AveActionDescription action : list) {
            performAction(view, action);
        }
    }

    /** The urls of the recorded actions, each a goToWeb action. */
    public List<String> urls() {
        List<String> urls = new ArrayList<String>();
        for (AveActionDescription action : actions) {
            urls.add(((AveActionGoToWeb) action).getUrl());
        }
        return urls;
    }
}
