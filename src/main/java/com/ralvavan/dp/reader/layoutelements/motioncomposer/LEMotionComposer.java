/*
 * Receives generic actions as a web-view element and posts their parsing to the handler. A
 * MotionComposerActionParser turns the action XML into motion-composer actions and sends them back
 * to performMotionActions. There, type 0 runs a composition list chosen by id, and type 1 runs the
 * description's will-appear actions; both are also posted to the handler. Any other type is sent
 * to the web view as JavaScript.
 */
package com.ralvavan.dp.reader.layoutelements.motioncomposer;

import android.content.Context;
import android.view.View;

import com.ralvavan.dp.reader.layoutelements.ActionResultListener;
import com.ralvavan.dp.reader.layoutelements.webview.LEWebView;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.actions.AveGenAction;
import com.ralvavan.dp.reader.model.actions.motioncomposer.MCActionCall;
import com.ralvavan.dp.reader.model.actions.motioncomposer.MotionComposerAction;
import com.ralvavan.dp.reader.model.layoutelements.LEMotionComposerDescription;
import com.ralvavan.utils.ViewUtils;

import java.util.List;

public class LEMotionComposer extends LEWebView {

	private boolean initialized = false;

	public LEMotionComposer(Context context) {
		super(context);
	}

	/**
	 * Parsing is started from a runnable posted to the web view handler, not from the calling
	 * thread. Results come back through onActionResult.
	 */
	@Override
	public void executeGenericAction(final AveGenAction action) {
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				MotionComposerActionParser parser = new MotionComposerActionParser(action);

				parser.setListener(new ActionResultListener<MotionComposerAction>() {
					@Override
					public void onActionResult(AveGenAction source, List<MotionComposerAction> actions) {
						// The source is cast to AveActionDescription, so every generic action
						// routed here must also be one.
						performMotionActions((AveActionDescription) source, actions);
					}

					@Override
					public void onGenAction(View view, AveGenAction action) {
						onFailure(action);
					}

					// Failures reported through onGenAction end here and produce no action.
					public void onFailure(AveGenAction source) {
					}
				});
				parser.execute();
			}
		};

		handler.post(runnable);
	}

	@Override
	public void onGenAction(View view, AveGenAction action) {
		executeGenericAction(action);
	}

	private void executeCallAction(final MCActionCall callAction) {
		Runnable runLambda = new Runnable() {

			@Override
			public void run() {

				// The list is looked up when the runnable runs, not when it is posted, so the
				// description current at that moment decides the list. An unknown id that yields
				// null runs nothing.
				List<AveActionDescription> actionList = ((LEMotionComposerDescription) getLayoutElementDescription()).getCompositionList(callAction
						.getListIdToExecute());
				if (actionList != null) {
					performOnAveActions(actionList);
				}
			}
		};
		handler.post(runLambda);
	}

	private void performWillAppear() {
		Runnable runLambda = new Runnable() {

			@Override
			public void run() {

				List<AveActionDescription> Action = ((LEMotionComposerDescription) getLayoutElementDescription()).getWillAppearActions();
				if (Action != null)
					performOnAveActions(Action);
			}
		};

		handler.post(runLambda);
	}

	/**
	 * Actions are dispatched in list order. Types 0 and 1 are posted, while JavaScript is issued
	 * at once, so a later JavaScript action can reach the web view before an earlier call action
	 * runs. A null list is ignored.
	 */
	public void performMotionActions(AveActionDescription source, List<MotionComposerAction> actions) {
		if (actions == null)
			return;

		for (final MotionComposerAction action : actions) {
			switch (action.getTypeAction()) {
			case 0:
				// Type 0 must be an MCActionCall, or the cast fails.
				executeCallAction((MCActionCall) action);
				break;

			case 1:
				performWillAppear();
				break;

			default:
				ViewUtils.evaluateJavascript(webView, action.getJSAction());
			}
		}
	}
}
