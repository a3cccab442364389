/*
 * Shows the synopsis description's cells as a list of title and description rows whose text size
 * follows the element's scale. onPreload wraps each description cell in a SynopsisCellModel and
 * hands the list to a generic adapter, using either the scaled or the plain row class. Tapping a
 * row runs that cell's actions. The gesture handler returned by getEventWellListener feeds touches
 * to the list through forwardTouchEvent, and onUnload scrolls back to the top and resets the scale
 * to 1.0.
 */
package com.ralvavan.dp.reader.layoutelements.synopsis;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementGestureHandler;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.layoutelements.LESynopsisDescription;
import com.ralvavan.utils.adapter.AFGenAdapter;
import com.ralvavan.utils.adapter.AFItem;
import com.ralvavan.utils.widgets.ListViewNoInteraction;

import java.util.ArrayList;
import java.util.List;

public class LESynopsis extends LayoutElement<LESynopsisDescription> {

	private List<SynopsisCellModel> cells;
	private ListViewNoInteraction listView;
	private ListAdapter adapter;

	/**
	 * Created as a field initializer, so it already exists when the constructor body builds the
	 * list.
	 */
	private SynopsisEventWellListener eventWellListener = new SynopsisEventWellListener(this);

	public LESynopsis(Context context) {
		super(context);
		initListView();
	}

	private void initListView() {
		listView = new ListViewNoInteraction(getContext());
		listView.setFadingEdgeLength(5);
		listView.setVerticalFadingEdgeEnabled(true);
		listView.setBackgroundColor(Color.TRANSPARENT);
		listView.setCacheColorHint(0);
		// setOverScrollMode only exists from API level 9, hence the guard.
		if (Build.VERSION.SDK_INT >= 9) {
			listView.setOverScrollMode(ListView.OVER_SCROLL_NEVER);
		}
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// The position indexes the description's cells directly, which works because
				// onPreload builds the models in the same order.
				if (_layoutElementDescription.getCells().get(position) != null) {
					for (AveActionDescription actionDescription : _layoutElementDescription.getCells().get(position).getActions()) {
						performOnAveAction(actionDescription);
					}
				}
			}
		});

		addView(listView);
	}

	@Override
	public void onPreload() {
		setBackgroundColor(_layoutElementDescription.getBackgroundColor());

		cells = new ArrayList<SynopsisCellModel>();
		for (LESynopsisDescription.Cell cell : _layoutElementDescription.getCells()) {
			cells.add(new SynopsisCellModel(_layoutElementDescription, cell));
		}

		// getScaleText chooses the row class that the adapter creates for every cell.
		Class<? extends AFItem> cls = _layoutElementDescription.getScaleText() ? ScaledSynopsisItem.class : SynopsisItem.class;
		adapter = new AFGenAdapter<SynopsisCellModel>(getContext(), cells, cls);
		listView.setAdapter(adapter);
	}

	@Override
	public void onLoad() {
		// nothing to do
	}

	@Override
	public void onStart() {
		// nothing to do
	}

	@Override
	public void onPause() {
		// nothing to do
	}

	@Override
	public void onUnload() {
		// Selecting position 0 returns the list to its first row for the next load.
		listView.setSelection(0);
		setFactorScale(1.0);
	}

	@Override
	public void onDestroy() {
		// nothing to do
	}

	@Override
	public LayoutElementGestureHandler<?> getEventWellListener() {
		return eventWellListener;
	}

	@Override
	public void setFactorScale(double factorScale) {
		super.setFactorScale(factorScale);
		updateChildScales();
	}

	private void updateChildScales() {

		int count = listView.getChildCount();
		// Rows take the parent scale, not the factor passed to setFactorScale. Both the visible
		// rows and the models are updated, so rows bound later get the same scale.
		double newScale = getParentScale();
		for (int i = 0; i < count; i++) {
			((SynopsisItem) listView.getChildAt(i)).setScale(newScale);
		}
		for (SynopsisCellModel scm : cells) {
			scm.setScale(newScale);
		}
	}

	public boolean forwardTouchEvent(MotionEvent ev) {
		return listView.simulateTouchEvent(ev);
	}

	/**
	 * Copies the title, description and actions from a description cell and adds a scale.
	 * hostLes.super() supplies the enclosing instance that the inner Cell class needs.
	 */
	class SynopsisCellModel extends LESynopsisDescription.Cell {
		private double scale = 1.0;

		SynopsisCellModel(LESynopsisDescription hostLes, LESynopsisDescription.Cell src) {
			hostLes.super();
			this.setTitle(src.getTitle());
			this.setDescription(src.getDescription());
			this.setActions(src.getActions());
		}

		public double getScale() {
			return scale;
		}

		public void setScale(double scale) {
			this.scale = scale;
		}
	}
}
