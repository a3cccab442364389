/*
 * Renders a transparent layout element whose description holds a set of boolean triggers. A
 * changeTriggerValue generic action is posted to the handler, where TriggerValueParser turns its
 * XML into string maps that come back to onActionResult. Each map sets all triggers, one indexed
 * trigger or one named trigger. When the description reports a switch, its triggered actions run.
 * Trigger state is reset on restore, or for a persistent description it is read from and written
 * to LayoutElementStore under triggers_value.
 */
package com.ralvavan.dp.reader.layoutelements.multitrigger;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import com.ralvavan.dp.reader.layoutelements.ActionResultListener;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementGestureHandler;
import com.ralvavan.dp.reader.layoutelements.LayoutElementStore;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.actions.AveGenAction;
import com.ralvavan.dp.reader.model.layoutelements.LEMultiTriggerDescription;

import java.util.List;
import java.util.Map;

public class LEMultiTrigger extends LayoutElement<LEMultiTriggerDescription> implements ActionResultListener<Map<String, String>> {

	public LEMultiTrigger(Context context) {
		super(context);
	}

	@Override
	public void onPreload() {
		setBackgroundColor(Color.TRANSPARENT);
		setLoadContentState(com.ralvavan.dp.reader.model.Status.LoadState.Loaded);
	}

	@Override
	public void onLoad() {

	}

	@Override
	public void onStart() {

	}

	@Override
	public void onPause() {

	}

	@Override
	public void onUnload() {

	}

	@Override
	public void onDestroy() {

	}

	@Override
	public LayoutElementGestureHandler<?> getEventWellListener() {
		return null;
	}

	@Override
	protected void onRestoreLEState() {
		super.onRestoreLEState();
		// A non-persistent description starts from its initial triggers on every restore. A
		// persistent one reloads the stored JSON, using an empty string when nothing was saved.
		if (!_layoutElementDescription.isPersistent()) {
			_layoutElementDescription.initTriggers();
		} else {
			String json = LayoutElementStore.getInstance(getContext()).getLayoutElementValue(_layoutElementDescription.getID(), "triggers_value", "");
			_layoutElementDescription.initTriggersFromPersistance(json);
		}
	}

	@Override
	protected boolean onSaveLEState() {
		if (_layoutElementDescription.isPersistent()) {
			// The triggers are stored before the superclass saves its own state.
			LayoutElementStore.getInstance(getContext()).setLayoutElementValue(_layoutElementDescription.getID(), "triggers_value",
					_layoutElementDescription.getTriggersDataForPersistance());
		}
		return super.onSaveLEState();
	}

	@Override
	public void onActionResult(AveGenAction source, List<Map<String, String>> parsedDatas) {
		List<AveActionDescription> actions = null;
		// Maps are handled in order, so the triggered actions can run once for every map whose
		// update reports a switch.
		for (Map<String, String> hash : parsedDatas) {
			LEMultiTriggerDescription description = getLayoutElementDescription();
			String triggerBy = hash.get("typeId");
			boolean switchResult = false;
			// A missing or unrecognised typeId leaves switchResult false, so that map runs no
			// actions.
			if (triggerBy != null) {
				if (triggerBy.equals("local.identifyTriggerAll")) {
					switchResult = description.setTriggersValue(Constants.parseBoolean(hash.get("value")));
				} else if (triggerBy.equals("local.identifyTriggerWithIndex")) {
					switchResult = description.setTriggerValue(Constants.parseInt(hash.get("index")), Constants.parseBoolean(hash.get("value")));
				} else if (triggerBy.equals("local.identifyTriggerWithName")) {
					switchResult = description.setTriggerValue(hash.get("name"), Constants.parseBoolean(hash.get("value")));
				}
			}
			if (switchResult) {
				actions = description.getTriggeredAction();
				performOnAveActions(actions);
			}
		}
	}

	public void startTriggerParsing(final AveGenAction action) {
		// Any other action name is ignored.
		if (action.getActionName().equals("changeTriggerValue")) {
			Runnable runnable = new Runnable() {

				@Override
				public void run() {
					TriggerValueParser parser = new TriggerValueParser(action);
					// Registering this element as listener routes the parsed maps to
					// onActionResult.
					parser.setListener(LEMultiTrigger.this);
					parser.execute();
				}
			};
			_handler.post(runnable);
		}
	}

	@Override
	public void onGenAction(View view, AveGenAction action) {
		startTriggerParsing(action);
	}
}
