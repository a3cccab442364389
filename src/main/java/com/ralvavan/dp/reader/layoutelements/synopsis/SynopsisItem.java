/*
 * One list row: a black title above an indented description, both on a transparent background.
 * bindCell fills it from a cell model and sizes text and padding by the cell's scale, while
 * setScale resizes a row that is already shown.
 */
package com.ralvavan.dp.reader.layoutelements.synopsis;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvavan.utils.adapter.AFItem;

public class SynopsisItem extends AFItem {

	protected TextView titleView;
	protected TextView descriptionView;

	public SynopsisItem(Context context) {
		super(context);
		initViews();
	}

	@Override
	public void updateModel(Object _model) {
		bindCell((LESynopsis.SynopsisCellModel) _model);
	}

	public void bindCell(LESynopsis.SynopsisCellModel cell) {
		titleView.setText(cell.getTitle());
		// The base title size is 16dp times the scale; a scale of 1.5 gives 24dp.
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float) (16 * cell.getScale()));
		// A null or empty description hides the view. Otherwise it is set back to visible, in case
		// this row was earlier bound to a cell without a description.
		if (TextUtils.isEmpty(cell.getDescription())) {
			descriptionView.setVisibility(View.GONE);
		} else {
			descriptionView.setText(cell.getDescription());
			descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float) (12 * cell.getScale()));
			descriptionView.setVisibility(View.VISIBLE);
		}
		// The padding is truncated to whole pixels: a scale of 1.5 gives a top of 7 and a bottom
		// of 22.
		setPadding(0, (int) (5 * cell.getScale()), 0, (int) (15 * cell.getScale()));
	}

	private void initViews() {
		setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
		setOrientation(LinearLayout.VERTICAL);
		// These unscaled values match what bindCell produces at scale 1.0.
		setPadding(0, 5, 0, 15);

		titleView = new TextView(getContext());
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		titleView.setTextColor(Color.BLACK);
		titleView.setBackgroundColor(Color.TRANSPARENT);

		descriptionView = new TextView(getContext());
		descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		descriptionView.setTextColor(Color.BLACK);
		descriptionView.setPadding(5, 0, 0, 0);
		descriptionView.setBackgroundColor(Color.TRANSPARENT);

		addView(titleView);
		addView(descriptionView);
	}

	public void setScale(double scale) {
		// The description size is updated even when the view is hidden, so it is already right if
		// a later bind shows it.
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float) (16 * scale));
		descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float) (12 * scale));
		setPadding(0, (int) (5 * scale), 0, (int) (15 * scale));
	}

}
