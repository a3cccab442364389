/*
 * Runs a spot-the-differences game on top of a sub layout. Two picture layouts, whose ids are
 * built from this element's id, are bound to each other. Every spot and its "-CLONE" twin gets
 * one-shot tap actions that draw the marker, run the spot's own actions and end with a shared
 * notify action. onGenAction records each found spot once, with the clone suffix removed, and
 * executes the action on the handler. onActionResult then counts it, updates the remaining-count
 * text and fires the finished actions, or handles a reset. onPreload must run before onStart,
 * because it sets the description and notify action that onStart uses.
 */
package com.ralvavan.dp.reader.layoutelements.spotdifferences;

import android.content.Context;
import android.view.View;

import com.ralvavan.dp.reader.layoutelements.ActionExecutor;
import com.ralvavan.dp.reader.layoutelements.ActionResultListener;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.sublayout.LESubLayout;
import com.ralvavan.dp.reader.model.FileSource;
import com.ralvavan.dp.reader.model.actions.AveActionBindSubLayout;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.actions.AveActionSetImageFileSource;
import com.ralvavan.dp.reader.model.actions.AveActionSetTapActions;
import com.ralvavan.dp.reader.model.actions.AveGenAction;
import com.ralvavan.dp.reader.model.layoutelements.LESpotDifferencesDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEWithHiddenThingsDescription.HiddenThingItem;
import com.ralvavan.dp.reader.model.layoutelements.LEWithHiddenThingsDescription.HiddenThingSpot;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class LESpotDifferences extends LESubLayout implements
		ActionResultListener<Map<String, String>> {	
	
	/**
	 * The element's description cast to the spot-differences type in onPreload; it is the source
	 * of items, spots, marker and action lists.
	 */
	private LESpotDifferencesDescription spotDescription;
	
	/**
	 * Spot references already found, with any "-CLONE" suffix stripped, so a tap on a spot and on
	 * its clone counts once; it is recreated in onStart.
	 */
	private List<String> foundIds;
	/**
	 * Number of notify results received so far; it is compared with numberOfDifferences to detect
	 * the end of the game.
	 */
	private int foundCount;
	
	/**
	 * Total number of spots over all items, computed once in onPreload; clones are not counted.
	 */
	private int numberOfDifferences;
	/**
	 * One action object appended to every spot's tap list; its name "notifySpotDifferences" is
	 * what onActionResult matches to count a find.
	 */
	private AveGenAction notifyAction;
	
	
	public LESpotDifferences(Context context) {
		super(context);
	}	
	
	@Override
	public void onPreload() {
		super.onPreload();
		
		spotDescription = (LESpotDifferencesDescription)_layoutElementDescription;
		
		// Computed here, before onStart's toggle, so the first text shown is already the full
		// count.
		numberOfDifferences = getNumberOfDifferences();
		
		notifyAction = new AveGenAction("notifySpotDifferences");
		notifyAction.setContentId(spotDescription.getID());
		notifyAction.setActionXml("<action typeId=\"notifySpotDifferences\" name=\"notifySpotDifferences\"></action>");
	}
	
	@Override
	public void onLoad() {
		super.onLoad();
		// Resetting here makes each load start with no differences found.
		foundCount = 0;
	}

	@Override
	public void onStart() {
		super.onStart();
		
		// Created before setSpotTapActions so that taps arriving afterwards always have a list to
		// check.
		foundIds = new ArrayList<String>();
		bindPictureLayouts();
		setSpotTapActions();
		toggle();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onUnload() {
		super.onUnload();
		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Binds the "before" and "after" picture sub layouts to each other.
	 */
	private void bindPictureLayouts()  {
		// Both layout ids come from this element's id plus a fixed suffix, so the picture sub
		// layouts must be declared with those ids.
		String LAYOUT_PICTURE_BEFORE_ID = spotDescription.getID() + "-LAYOUT1";
		String LAYOUT_PICTURE_AFTER_ID = spotDescription.getID() + "-LAYOUT2";
		
		AveActionBindSubLayout aveActionBindSubLayout_1 = new AveActionBindSubLayout();
		aveActionBindSubLayout_1.setContentId(LAYOUT_PICTURE_BEFORE_ID);
		aveActionBindSubLayout_1.setTargetToBindTo(LAYOUT_PICTURE_AFTER_ID);
		
		AveActionBindSubLayout aveActionBindSubLayout_2 = new AveActionBindSubLayout();
		aveActionBindSubLayout_2.setContentId(LAYOUT_PICTURE_AFTER_ID);
		aveActionBindSubLayout_2.setTargetToBindTo(LAYOUT_PICTURE_BEFORE_ID);
		
		// The binding is done in both directions, each layout targeting the other.
		performOnAveAction(aveActionBindSubLayout_1);
		performOnAveAction(aveActionBindSubLayout_2);
  	}
	
   /**
    * Sets the tap actions of every spot and of its clone.
    */
   private void setSpotTapActions() {
    	List<HiddenThingItem> items = spotDescription.getItems();
    	Map<HiddenThingItem, List<HiddenThingSpot>> spots = spotDescription.getHiddenThings();
		
		for (HiddenThingItem item : items) {
			// Each tap list starts with two marker actions, one for the spot and one for its
			// clone, so a tap on either marks both pictures.
			List<HiddenThingSpot> spotsItem = spots.get(item);
			for (HiddenThingSpot spot : spotsItem) {
				AveActionSetTapActions aveActionSetTapActions = new AveActionSetTapActions();
				List<AveActionDescription> actionList = new ArrayList<AveActionDescription>();
				
				AveActionSetImageFileSource actionSetBackFileSourceImage1 = new AveActionSetImageFileSource();
				AveActionSetImageFileSource actionSetBackFileSourceImage2 = new AveActionSetImageFileSource();
			
				String idClone = spot.getReference() + "-CLONE";
				
				actionSetBackFileSourceImage1.setFileSource(spotDescription.getMarker());
				actionSetBackFileSourceImage1.setContentId(spot.getReference());
				actionSetBackFileSourceImage2.setFileSource(spotDescription.getMarker());
				actionSetBackFileSourceImage2.setContentId(idClone);
				
				actionList.add(actionSetBackFileSourceImage1);
				actionList.add(actionSetBackFileSourceImage2);
				actionList.addAll(spot.getTapActions());
				actionList.add(notifyAction);
				
				aveActionSetTapActions.setContentId(spot.getReference());
				// A single execution makes a spot respond to only one tap; stop calls this method
				// again to re-arm every spot.
				aveActionSetTapActions.setNumberOfExecutions(1);
				aveActionSetTapActions.setTapActions(actionList);
				
				performOnAveAction(aveActionSetTapActions);
				
				// The same action object, with the same list, is re-targeted at the clone after
				// the first perform, so both twins carry identical actions.
				aveActionSetTapActions.setContentId(idClone);
				
				performOnAveAction(aveActionSetTapActions);
			}
		}

    }

    /**
     * Updates the text showing the number of differences left to find.
     */
    private void toggle() {
		// This is the number still to find, not the number found: with 5 differences and 2 found,
		// the text shown is "3".
		int foundDifferences = numberOfDifferences - foundCount;
		
		AveGenAction aveGenAction = new AveGenAction("setText");
		aveGenAction.setTypeId("setText");
		aveGenAction.setContentId(spotDescription.getDiffCountReference());
		aveGenAction.setActionXml("<action typeId=\"setText\" name=\"setText\"><actionData text=\"" + foundDifferences + "\"/></action>");
		
		performOnAveAction(aveGenAction);
    }
    
    private int getNumberOfDifferences() {
		int count = 0;
		
		// Sums the spot lists of all items; for example, items with 2 and 3 spots give 5
		// differences.
		Collection<List<HiddenThingSpot>> collections = spotDescription.getHiddenThings().values();
				
		for (List<HiddenThingSpot> collection : collections) {
			count += collection.size();
		}
		
		return count;
	}
    
	@Override
	public void onGenAction(View view, final AveGenAction action) {
		if (view instanceof LayoutElement<?>){
			LayoutElement<?> layoutElement = (LayoutElement<?>)view;
			
			String foundFromId = layoutElement.getLayoutElementDescription().getID();
			// Strips the clone suffix so "spot3-CLONE" and "spot3" map to the same id; ids without
			// the suffix are left unchanged.
			if (foundFromId.lastIndexOf("-CLONE") >= 0) {
				foundFromId = foundFromId.substring(0, foundFromId.lastIndexOf("-CLONE"));
			}
			
			// Repeat events for an id already found are dropped, so neither the action nor the
			// counting runs twice.
			if(!foundIds.contains(foundFromId)) {
				foundIds.add(foundFromId);
				
				Runnable runnable = new Runnable() {
					@Override
					public void run() {
						ActionExecutor executor = new ActionExecutor(action);
						executor.setListener(LESpotDifferences.this);
						executor.execute();
					}
				};
				
				// The action is executed later on the handler, and this element is its listener,
				// so onActionResult receives the result.
				_handler.post(runnable);
			}
		}
	}

	@Override
	public void onActionResult(AveGenAction aveActionDescription,
			List<Map<String, String>> parameters) {
		if(aveActionDescription.getActionName().equals("notifySpotDifferences")) {
			foundCount++;
			
			toggle();
			
			// The finished actions fire only when the count reaches the total exactly.
			if(foundCount == numberOfDifferences) {
				performOnAveActions(spotDescription.getFinishedActions());
			}
		} else if(aveActionDescription.getActionName().equals("reset")) {
			performOnAveActions(spotDescription.getResetActions());
			// Reset actions run first, then markers, counters and tap actions are restored.
			stop();
		}
	}
    
	/**
	 * Clears the markers of all spots and starts the game again.
	 */
	private void stop() {
		String LAYOUT_PICTURE_BEFORE_ID = spotDescription.getID() + "-LAYOUT1";
		String LAYOUT_PICTURE_AFTER_ID = spotDescription.getID() + "-LAYOUT2";

		
		// One action with an empty file source is re-targeted at each spot and each clone in turn,
		// clearing every marker.
		AveActionSetImageFileSource actionSetBackFileSourceImage = new AveActionSetImageFileSource();
		FileSource emptyFileSource = new FileSource();
		actionSetBackFileSourceImage.setFileSource(emptyFileSource);
		
		Collection<List<HiddenThingSpot>> collections = spotDescription.getHiddenThings().values();
		
		for (List<HiddenThingSpot> collection : collections) {
			for (HiddenThingSpot spot : collection) {
				
				String idClone = spot.getReference() + "-CLONE";
				
				actionSetBackFileSourceImage.setContentId(spot.getReference());
				
				performOnAveAction(actionSetBackFileSourceImage);
				
				actionSetBackFileSourceImage.setContentId(idClone);
				
				performOnAveAction(actionSetBackFileSourceImage);
			}
		}
		
		// Clearing ids and count before setSpotTapActions lets every spot be found again after a reset.
		foundIds.clear();
		foundCount = 0;
		
		// Shows the full count again now that foundCount is zero.
		toggle();
		
		// Re-arms the one-shot tap actions on every spot and clone.
		setSpotTapActions();
		
    }
}
