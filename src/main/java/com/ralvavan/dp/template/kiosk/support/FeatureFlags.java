/*
 * Reads configuration held in string and color resources and turns it into typed values for tabs,
 * the login popup, notifications, clipping colors, issue dates and the navigation drawer. Most
 * boolean flags are true only when the resource text is exactly "true", matched case-sensitively;
 * isCoverOrientationVertical is the one comparison that ignores case. Two flags also need a
 * capability reported by KioskKitController, and getNavigationItems combines the tab flags and
 * titles into an ordered menu. All methods are static and read the resources on each call.
 */
package com.ralvavan.dp.template.kiosk.support;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.template.kiosk.navigationdrawer.NavigationDrawerItem;

import java.text.SimpleDateFormat;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import net.grupovox.cbo.R;

public class FeatureFlags {
	
	/**
	 * Values compared with the login popup behaviour resource; any other text, "default" included,
	 * makes both popup checks false. The fields are public and not final.
	 */
	public static String POPUP_BEHAVIOUR_FORCED = "forced";
	public static String POPUP_BEHAVIOUR_DEFAULT = "default";
	public static String POPUP_BEHAVIOUR_SUGGESTED = "suggested";
	
	/**
	 * The tabs resource holds "lib_only", "store_only" or "store_and_lib". Library is enabled by
	 * the first and last of these, store by the last two, and any other value disables both.
	 */
	public static boolean isLibraryTabEnabled(Context context) {

		return context.getString(R.string.afdptek_public_tabs_enabled).contentEquals("lib_only")
				|| context.getString(R.string.afdptek_public_tabs_enabled).contentEquals("store_and_lib");
	}
	
	public static String getLibraryTabTitle(Context context) {

		// Falls back to the default library string when the configured title is empty.
		return TextUtils.isEmpty(context.getString(R.string.afdptek_public_lib_tab_title))
				? context.getString(R.string.library) : context.getString(R.string.afdptek_public_lib_tab_title);
	}
	
	public static boolean isStoreTabEnabled(Context context) {

		return context.getString(R.string.afdptek_public_tabs_enabled).contentEquals("store_only")
				|| context.getString(R.string.afdptek_public_tabs_enabled).contentEquals("store_and_lib");
	}
	
	public static String getStoreTabTitle(Context context) {

		return TextUtils.isEmpty(context.getString(R.string.afdptek_public_store_tab_title))
				? context.getString(R.string.store) : context.getString(R.string.afdptek_public_store_tab_title);
	}
	
	public static boolean isWebTabEnabled(Context context) {
		return context.getString(R.string.afdptek_public_web_tab_enable).contentEquals("true");
	}
	
	public static String getWebTabTitle(Context context) {

		// Unlike the store and library titles this has no fallback, so an empty resource gives an
		// empty title.
		return context.getString(R.string.afdptek_public_web_tab_title);
	}
	
	public static boolean isClippingTabEnabled(Context context) {

		return context.getString(R.string.afdptek_public_clipping_tab_enable).contentEquals("true");
	}
	
	public static String getClippingTabTitle(Context context) {

		return context.getString(R.string.afdptek_public_clipping_tab_title);
	}

	public static boolean isRedeemPopupEnabled(Context context) {

		return context.getString(R.string.afdptek_public_redeem_popup_enable).contentEquals("true");
	}

	public static boolean isScanEnabled(Context context) {

		return context.getString(R.string.scan_moodstock_enable).contentEquals("true");
	}

	public static NavigationDrawerItem[] getNavigationItems(Context context) {

		// Insertion order is kept, so the array lists store, library, clipping and web in that
		// order and leaves out disabled entries; with nothing enabled it is empty.
		final Set<NavigationDrawerItem> set = new LinkedHashSet<>();

		if (FeatureFlags.isStoreTabEnabled(context)) {
			set.add(new NavigationDrawerItem(FeatureFlags.getStoreTabTitle(context), R.drawable.ic_actionbar_store, 70));
		}
		if (FeatureFlags.isLibraryTabEnabled(context)) {
			set.add(new NavigationDrawerItem(FeatureFlags.getLibraryTabTitle(context), R.drawable.ic_actionbar_library, 71));
		}
		if (FeatureFlags.isClippingTabEnabled(context)) {
			set.add(new NavigationDrawerItem(FeatureFlags.getClippingTabTitle(context), R.drawable.ic_actionbar_clipping, 76));
		}
		if (FeatureFlags.isWebTabEnabled(context)) {
			set.add(new NavigationDrawerItem(FeatureFlags.getWebTabTitle(context), R.drawable.ic_actionbar_website, 72));
		}

		return set.toArray(new NavigationDrawerItem[set.size()]);
	}

	public static int getPrimaryTextColor(Context context) {

		return context.getResources().getColor(R.color.app_text_primary_color);
	}

	public static int getTintColor(Context context) {

		return context.getResources().getColor(R.color.afdptek_public_tint_color);
	}

	public static int getTabIconColor(Context context) {

		return context.getResources().getColor(R.color.afdptek_public_tab_icon_color);
	}

	public static int getDrawerIndicatorColor(Context context) {

		return context.getResources().getColor(R.color.afdptek_public_drawer_indicator_color);
	}
	
	public static Drawable getClippingCheckedDrawable(Context context) {

		// The color filter is applied only when its flag resource is "true"; otherwise the
		// selector drawable is returned without a filter.
		Drawable drawable = context.getResources().getDrawable(R.drawable.afdpkw_clipping_item_checked_selector);
		if (isClippingCheckColorFilterEnabled(context)) {
			drawable.setColorFilter(getClippingCheckedColorFilter(context), PorterDuff.Mode.MULTIPLY);
		}
		
		return drawable;
	}
	
	public static int getClippingCheckedColorFilter(Context context){
		
		return context.getResources().getColor(R.color.afdptek_public_clipping_item_cheked_icon_colorfilter);
	}
	
	public static int getClippingBackgroundColorFilter(Context context) {
		
		int color = context.getResources().getColor(R.color.afdptek_public_clipping_item_background_colorfilter);
		// Replaces the resource color's alpha with 127, about half opacity, and keeps red, green
		// and blue: 0xFF336699 becomes 0x7F336699.
		int alpha = 127;
		
		return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
	}
	
	public static Drawable getClippingBackgroundDrawable(Context context) {

		Drawable drawable = context.getResources().getDrawable(R.drawable.afdpkw_clipping_item_bacground_selector);
		// Unlike the checked drawable, this filter is always applied, with SRC_ATOP, so it tints
		// only where the drawable has pixels.
		drawable.setColorFilter(getClippingBackgroundColorFilter(context) , PorterDuff.Mode.SRC_ATOP);
		
		return drawable;
	}
	
	public static boolean isClippingCheckColorFilterEnabled(Context context)
	{
		return context.getString(R.string.afdptek_public_clipping_check_icon_colorfilter_enable).contentEquals("true");
	}

	public static boolean isAccountWindowEnabled(Context context) {
		
		return context.getString(R.string.afdptek_public_account_window_enable).contentEquals("true");
	}

	public static boolean isRestoreButtonVisible(Context context) {

		// Visible only when the controller can restore in-app transactions and the resource
		// enables the button; if either is false the button is hidden.
		final boolean isIABAvailable = KioskKitController.getInstance(context).canRestoreInAppTransactions();
		final boolean isRestoreButtonEnabled = context.getString(R.string.afdptek_public_login_restore_button_enable).contentEquals("true");

		return isIABAvailable && isRestoreButtonEnabled;
	}

	public static boolean isPopupBehaviourSuggested(Context context)
	{
		return context.getString(R.string.afdptek_public_login_popup_behaviour).contentEquals(POPUP_BEHAVIOUR_SUGGESTED);
	}
	
	public static boolean isPopupBehaviourForced(Context context)
	{
		return context.getString(R.string.afdptek_public_login_popup_behaviour).contentEquals(POPUP_BEHAVIOUR_FORCED);
	}

	public static boolean isAccountCreationEnabled(Context context) {

		return context.getString(R.string.afdptek_public_login_allow_account_creation).contentEquals("true");
	}

	public static boolean isNotificationsAvailable(Context context) {

		// Needs both push support reported by the controller and the configuration flag.
		boolean pushSupported = KioskKitController.getInstance(context).isPushSupported();
		boolean notificationConfigEnabled = context.getString(R.string.afdptek_public_notifications_enable).contentEquals("true");

		return pushSupported && notificationConfigEnabled;
	}

	public static boolean isNotificationsBackgroundDownloadEnabled(Context context) {
		return context.getString(R.string.afdptek_public_notifications_download_in_background_enable).contentEquals("true");
	}

	public static boolean isNotificationsLocalizationEnabled(Context context) {
		return context.getString(R.string.afdptek_public_notifications_localization_enable).contentEquals("true");
	}

	public static String getNotificationSenderId(Context context) {
		return context.getString(R.string.afdptek_public_notifications_sender_id);
	}

	public static boolean isCoverOrientationVertical(Context context) {
		// The only flag that ignores case, so "Vertical" or "VERTICAL" also match.
		return context.getString(R.string.afdptek_public_cover_orientation).equalsIgnoreCase("vertical");
	}

	/**
	 * The issue text resource selects "date" or "subtitle"; any other value makes both checks
	 * false.
	 */
	public static boolean isIssueTextDateMode(Context context) {
		return context.getResources().getString(R.string.afdptek_public_issue_text_display).contentEquals("date");
	}

	public static boolean isIssueTextSubtitleMode(Context context) {
		return context.getResources().getString(R.string.afdptek_public_issue_text_display).contentEquals("subtitle");
	}

	public static SimpleDateFormat getIssueDateFormat(Context context) {

		final String dateFormatString = context.getResources().getString(R.string.afdptek_public_issue_date_format);
		// A new SimpleDateFormat is built on each call, so callers never share one instance. The
		// pattern comes from the resource, and an invalid pattern makes the constructor throw
		// IllegalArgumentException.
		return new SimpleDateFormat(dateFormatString, Locale.getDefault());
	}

	public static boolean isUserScalable(Context context) {

		return context.getString(R.string.reader_user_scalable).contentEquals("true");
	}
}
