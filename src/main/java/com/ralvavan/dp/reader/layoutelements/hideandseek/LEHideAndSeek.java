/*
 * Runs a hide-and-seek game on a sub layout, where the player finds the spots of each item in
 * turn. toggle arms the current item's spots with tap actions that send a notifyHAS action back to
 * this element. onGenAction runs incoming actions through an ActionExecutor on the handler.
 * onActionResult counts finds, moves to the next item once all its spots are found, and runs the
 * finished actions after the last item. Display updates go to other elements as setText and image
 * actions, and stop clears the markers and rewinds to the first item.
 */
package com.ralvavan.dp.reader.layoutelements.hideandseek;

import android.content.Context;
import android.view.View;

import com.ralvavan.dp.reader.layoutelements.ActionExecutor;
import com.ralvavan.dp.reader.layoutelements.ActionResultListener;
import com.ralvavan.dp.reader.layoutelements.sublayout.LESubLayout;
import com.ralvavan.dp.reader.model.FileSource;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.actions.AveActionSetImageFileSource;
import com.ralvavan.dp.reader.model.actions.AveActionSetTapActions;
import com.ralvavan.dp.reader.model.actions.AveGenAction;
import com.ralvavan.dp.reader.model.layoutelements.LEHideAndSeekDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEWithHiddenThingsDescription.HiddenThingItem;
import com.ralvavan.dp.reader.model.layoutelements.LEWithHiddenThingsDescription.HiddenThingSpot;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LEHideAndSeek extends LESubLayout implements
		ActionResultListener<Map<String, String>> {

	/**
	 * Spots found for the current item; toggle resets it to zero.
	 */
	private int foundCount;
	private LEHideAndSeekDescription description;
	/**
	 * Null until onStart and again after onUnload, so the next onStart restarts from the first
	 * item.
	 */
	private HiddenThingItem currentItem;

	public LEHideAndSeek(Context context) {
		super(context);
	}

	@Override
	public void onPreload() {
		super.onPreload();
		description = (LEHideAndSeekDescription) _layoutElementDescription;
	}

	@Override
	public void onStart() {
		super.onStart();
		if (currentItem == null) {
			// Assumes the item list is not empty.
			currentItem = description.getItems().get(0);
			toggle();
			showFoundCount();
			showCurrentItem();
		}
	}

	@Override
	public void onUnload() {
		super.onUnload();
		stop();
		currentItem = null;
	}
	
	public void showFoundCount() {
		AveGenAction action = new AveGenAction("setText");
		action.setTypeId("setText");
		// Builds text such as "2 / 5", found spots over the current item's spot count; currentItem
		// must be a key of the hidden things map.
		action.setActionXml("<action typeId=\"setText\" name=\"setText\"><actionData text=\""+foundCount+" / "+description.getHiddenThings().get(currentItem).size()+"\"/></action>");
		action.setContentId(description.getSpotCountReference());
		performOnAveAction(action);
	}
	
	public void showCurrentItem() {
		AveGenAction action2 = new AveGenAction("setText");
		action2.setTypeId("setText");
		action2.setActionXml("<action typeId=\"setText\" name=\"setText\"><actionData text=\""+currentItem.toString()+"\"/></action>");
		action2.setContentId(description.getSpotTitleReference());
		performOnAveAction(action2);
		
		AveActionSetImageFileSource action = new AveActionSetImageFileSource();
		action.setFileSource(currentItem.getImage());
		action.setContentId(description.getModelReference());
		performOnAveAction(action);
	}

	void toggle() {
		foundCount = 0;
		Map<HiddenThingItem, List<HiddenThingSpot>> hiddenThings = description
				.getHiddenThings();
		for (HiddenThingItem item : description.getItems()) {
			// Spots of other items still get a tap action update, but with an empty list.
			boolean itemPressed = item.equals(currentItem);
			AveGenAction notifyAction = new AveGenAction("notifyHAS");
			notifyAction.setContentId(description.getID());
			notifyAction
					.setActionXml("<action typeId=\"notifyHAS\" name=\"notifyHAS\"></action>");
			for (HiddenThingSpot spot : hiddenThings.get(item)) {
				AveActionSetImageFileSource action = new AveActionSetImageFileSource();
				action.setFileSource(description.getMarker());
				action.setContentId(spot.getReference());

				List<AveActionDescription> tapActions = new ArrayList<AveActionDescription>();
				AveActionSetTapActions setTapActions = new AveActionSetTapActions();
				setTapActions.setNumberOfExecutions(1);
				setTapActions.setContentId(spot.getReference());
				setTapActions.setTapActions(tapActions);

				if (itemPressed) {
					// The order is notifyHAS first, then the spot's own and the item's tap
					// actions, and last the marker image shown on that spot.
					tapActions.add(notifyAction);
					tapActions.addAll(spot.getTapActions());
					tapActions.addAll(currentItem.getTapActions());
					tapActions.add(action);
				}
				performOnAveAction(setTapActions);
			}
		}
	}

	@Override
	public void onGenAction(View requestingView, final AveGenAction action) {
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				ActionExecutor executor = new ActionExecutor(action);
				executor.setListener(LEHideAndSeek.this);
				executor.execute();
			}
		};
		// The executor runs on a runnable posted to _handler, and its result returns through
		// onActionResult.
		this._handler.post(runnable);
	}

	@Override
	public void onActionResult(AveGenAction action, List<Map<String, String>> data) {
		if (action.getActionName().equals("notifyHAS")) {
			foundCount++;
			// With 3 spots, the third notifyHAS brings foundCount to 3 and the game moves on to
			// the next item.
			if (foundCount == description.getHiddenThings().get(currentItem).size()) {
				int idx = description.getItems().indexOf(currentItem) + 1;
				// After the last item the finished actions run and currentItem stays on the last
				// item.
				if (idx >= description.getItems().size()) {
					performOnAveActions(description.getFinishedActions());
				} else {
					currentItem = description.getItems().get(idx);
					toggle();
					showFoundCount();
					showCurrentItem();
				}
			} else {
				showFoundCount();
			}
		} else if (action.getActionName().equals("reset")) {
			performOnAveActions(description.getResetActions());
			// stop blanks all markers and re-arms the first item before the title and count are
			// shown again.
			stop();
			showCurrentItem();
			showFoundCount();
		}
	}

	private void stop() {
		AveActionSetImageFileSource action = new AveActionSetImageFileSource();
		// A single empty FileSource action is reused, and only its content id changes for each
		// spot.
		action.setFileSource(new FileSource());

		for (List<HiddenThingSpot> item : description.getHiddenThings()
				.values()) {
			for (HiddenThingSpot spot : item) {
				action.setContentId(spot.getReference());
				this.performOnAveAction(action);
			}
		}

		currentItem = description.getItems().get(0);
		toggle();
	}
}
