/*
 * Draws two rows under the paged strip: a 27-pixel row with an arrow and two lines meeting it, and
 * a 40dp row of article titles plus an expand button. setItems rebuilds the title row from the
 * given items and clips labels to leave a 44dp strip on the right for the button. It also moves
 * the arrow under the item that covers the horizontal centre. Labels and button send their clicks
 * to the StackBar, which tells them apart by tag. The expand button is recreated on each setItems
 * call, so setFullScreen stores the chosen icon state and reapplies it to each new button.
 */
package com.ralvavan.dp.reader.gui.browsebar.stackbar.indicator;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvavan.dp.reader.AppResources;
import com.ralvavan.dp.reader.gui.browsebar.stackbar.StackBar;
import com.ralvavan.utils.Pixels;

import java.util.List;
import java.util.Random;

/**
 * There is no (Context, AttributeSet) constructor, so lint's view-constructor warning is silenced
 * and this view cannot be inflated from XML.
 */
@SuppressLint("ViewConstructor")
public class PagedArticleIndicator extends LinearLayout
{
	static Random						random					= new Random();

	private FrameLayout					arrowLayout;
	private FrameLayout					labelLayout;

	private ImageView					expandButton;

	private View						leftLine;
	private View						rightLine;
	private View						arrow;

	private StackBar					stackBar;

	/**
	 * Last value given to setFullScreen, reapplied to each newly built expand button.
	 */
	private boolean						fullScreen;

	/**
	 * Constructor.
	 * 
	 * @param stackBar
	 * @param context
	 */
	public PagedArticleIndicator(Context context, StackBar stackBar)
	{
		super(context);
		this.stackBar = stackBar;
		fullScreen = false;
		buildViews();
	}

	/**
	 * BUild the views
	 */
	private void buildViews()
	{
		this.setOrientation(LinearLayout.VERTICAL);
		this.setBackgroundColor(0x00000000);

		arrowLayout = new FrameLayout(getContext());
		arrowLayout.setLayoutParams(new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 27));
		arrowLayout.setBackgroundColor(0x00000000);
		// Hidden until positionArrow first runs.
		arrowLayout.setVisibility(View.INVISIBLE);

		leftLine = new View(getContext());
		// Line widths start at 0 and are set by positionArrow; each line is 2 pixels high along
		// the bottom of the arrow row.
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(0, 2, Gravity.BOTTOM);
		leftLine.setLayoutParams(lp);
		leftLine.setBackgroundResource(AppResources.DrawableResources.afdpreader_stackbar_indicator_arrow_line);

		arrow = new View(getContext());
		// Fixed at 51 by 27 pixels; positionArrow centres it using half its width.
		arrow.setLayoutParams(new FrameLayout.LayoutParams(51, 27, Gravity.NO_GRAVITY));
		arrow.setBackgroundResource(AppResources.DrawableResources.afdpreader_stackbar_indicator_arrow);

		rightLine = new View(getContext());
		lp = new FrameLayout.LayoutParams(0, 2, Gravity.BOTTOM);
		rightLine.setLayoutParams(lp);
		rightLine.setBackgroundResource(AppResources.DrawableResources.afdpreader_stackbar_indicator_arrow_line);

		arrowLayout.addView(leftLine);
		arrowLayout.addView(arrow);
		arrowLayout.addView(rightLine);

		labelLayout = new FrameLayout(getContext());
		labelLayout.setLayoutParams(new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, Pixels.convertDipsToPixels(getContext(), 40)));
		labelLayout.setBackgroundResource(AppResources.DrawableResources.afdpreader_stackbar_indicator);

		this.addView(arrowLayout);
		this.addView(labelLayout);
	}

	/**
	 * Position the arrow to the specified position.
	 * 
	 * @param position
	 *            The horizontal position of the arrow.
	 */
	public void positionArrow(int position)
	{
		arrowLayout.setVisibility(View.VISIBLE);
		((FrameLayout.LayoutParams) arrow.getLayoutParams()).leftMargin = position - arrow.getLayoutParams().width / 2;
		arrow.requestLayout();

		((FrameLayout.LayoutParams) leftLine.getLayoutParams()).width = position - arrow.getLayoutParams().width / 2;
		leftLine.requestLayout();

		((FrameLayout.LayoutParams) rightLine.getLayoutParams()).leftMargin = position + arrow.getLayoutParams().width / 2;
		((FrameLayout.LayoutParams) rightLine.getLayoutParams()).width = getWidth() - (position + arrow.getLayoutParams().width / 2);
		rightLine.requestLayout();
	}

	/**
	 * Gets the fixed height.
	 * 
	 * @return The height of the layout.
	 */
	public int getHeightFixed()
	{
		// Must match the two rows built in buildViews: the 40dp label row plus the 27-pixel arrow
		// row.
		return Pixels.convertDipsToPixels(getContext(), 40) + 27;
	}

	/**
	 * Update the available datas.
	 * 
	 * @param items
	 */
	public void setItems(List<IndicatorItem> items)
	{
		// Every call discards the old labels and the old expand button.
		labelLayout.removeAllViews();
		labelLayout.setBackgroundResource(AppResources.DrawableResources.afdpreader_stackbar_indicator);

		for (IndicatorItem item : items)
		{
			int left = item.getLeft();
			int width = item.getWidth();

			// The right 44dp are kept for the expand button; with a width of 1000 and 88 pixels
			// for 44dp the limit is 912, so an item at 800 that is 300 wide is cut to 112.
			if (left + width >= (getWidth() - Pixels.convertDipsToPixels(getContext(), 44)))
				width = (getWidth() - Pixels.convertDipsToPixels(getContext(), 44)) - left;
			// Items starting at or past the limit get no label; before the first layout getWidth()
			// is 0, the limit is negative, and items at non-negative positions get no label.
			if (left < (getWidth() - Pixels.convertDipsToPixels(getContext(), 44)))
			{
				TextView textView = new TextView(getContext());
				FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY);
				layoutParams.leftMargin = left;
				textView.setLayoutParams(layoutParams);
				textView.setGravity(Gravity.CENTER);
				textView.setTextSize(18.0F);
				textView.setTextColor(0xFFFFFFFF);
				textView.setSingleLine();
				textView.setEllipsize(TextUtils.TruncateAt.END);
				textView.setText(item.getTitle());
				textView.setOnClickListener(stackBar);
				// The model tag lets StackBar.onClick scroll to this article.
				textView.setTag(item.getModel());
				labelLayout.addView(textView);
			}
		}
		// Starts as the indicator's horizontal centre; once an item strictly contains it, the
		// value becomes that item's centre, and later items are tested against that value.
		int indexItemInCenter = getWidth() / 2;
		for (IndicatorItem item : items)
		{

			if (indexItemInCenter > item.getLeft() && indexItemInCenter < (item.getLeft() + item.getWidth()))
			{

				// The arrow points at the centre of the item's full, unclipped width.
				indexItemInCenter = item.getLeft() + item.getWidth() / 2;
				positionArrow(indexItemInCenter);
			}
		}
		// Expand button
		expandButton = new ImageView(getContext());
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(Pixels.convertDipsToPixels(getContext(), 36), Pixels.convertDipsToPixels(getContext(), 36),
				Gravity.CENTER_VERTICAL);
		// The button sits at the start of the reserved 44dp strip, 36dp square and vertically
		// centred.
		layoutParams.leftMargin = getWidth() - Pixels.convertDipsToPixels(getContext(), 44);
		expandButton.setLayoutParams(layoutParams);
		// StackBar.onClick matches this tag to call toggle.
		expandButton.setTag("ActionFullScreenExpand");
		expandButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
		expandButton.setOnClickListener(stackBar);
		// Reapplies the current icon to the freshly created button.
		setFullScreen(fullScreen);
		labelLayout.addView(expandButton);
	}

	public void setFullScreen(boolean expand)
	{
		fullScreen = expand;
		// Before the first setItems there is no button, so only the flag is stored.
		if (expandButton != null)
		{
			if (fullScreen)
				expandButton.setImageResource(AppResources.DrawableResources.afdpreader_stackbar_increase_size);
			else
				expandButton.setImageResource(AppResources.DrawableResources.afdpreader_stackbar_decrease_size);
		}
	}
}
