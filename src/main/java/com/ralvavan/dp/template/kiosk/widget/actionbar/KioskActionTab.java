/*
 * Builds a tab view in code from an icon and a bold, single-line title; the constructor lays them
 * out once and the setters then fill them. A boolean string resource decides whether the icon is
 * shown, and when it is, the title appears only on devices that are not phones.
 */
package com.ralvavan.dp.template.kiosk.widget.actionbar;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.XmlResourceParser;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvavan.dp.template.kiosk.support.FeatureFlags;
import com.ralvavan.utils.DeviceUtils;

import net.grupovox.cbo.R;

public class KioskActionTab extends LinearLayout {

	private String tabTitle;
	private int tabIconRes = -1;
	private ImageView iconView;
	private TextView titleView;

	public static int matchParent = LayoutParams.MATCH_PARENT;
	/**
	 * Read only while initViews runs in the constructor, so it must be set before tabs are
	 * created; changing it later leaves existing tabs as they are.
	 */
	public static int tabPadding = -1;

	public KioskActionTab(Context context) {
		super(context);
		initViews();
	}

	protected void initViews() {

		setGravity(Gravity.CENTER_VERTICAL);

		iconView = new ImageView(getContext());
		iconView.setLayoutParams(new LayoutParams(matchParent, matchParent));
		iconView.setPadding(tabPadding, tabPadding, tabPadding, tabPadding);
		iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);

		titleView = new TextView(getContext());
		titleView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, matchParent));
		titleView.setPadding(0, 0, tabPadding, 0);
		titleView.setSingleLine();
		titleView.setTypeface(Typeface.DEFAULT_BOLD);
		titleView.setTextSize(16f);
		titleView.setGravity(Gravity.CENTER);

		// If the colour selector cannot be loaded, the stack trace is printed and the title keeps
		// its default text colour.
		try {
			XmlResourceParser xmlParser = getResources().getXml(R.color.afdptek_actionbar_tab_text_color_selector);
			titleView.setTextColor(ColorStateList.createFromXml(getResources(), xmlParser));
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (getResources().getString(R.string.afdptek_public_tab_icons_enable).equalsIgnoreCase("true")) {
			addView(iconView);
			if (DeviceUtils.getDeviceType(getContext()) != DeviceUtils.DeviceType.PHONE) {
				addView(titleView);
			}
		} else {
			// With no icon in front, the title gets padding on both sides instead of only the
			// right.
			titleView.setPadding(tabPadding, 0, tabPadding, 0);		
			addView(titleView);			
		}
	}

	public void setTabIcon(final int iconRes) {
		tabIconRes = iconRes;
		iconView.setImageResource(tabIconRes);
		// The filter multiplies the icon's colours by the configured tint, so it must follow
		// setImageResource, which supplies the drawable.
		iconView.getDrawable().setColorFilter(FeatureFlags.getTabIconColor(getContext()), PorterDuff.Mode.MULTIPLY);
	}

	public void setTabTitle(final String title) {
		tabTitle = title;
		titleView.setText(tabTitle);
	}

	public void setTabTitle(final int titleRes) {
		setTabTitle(getResources().getString(titleRes));
	}
}
