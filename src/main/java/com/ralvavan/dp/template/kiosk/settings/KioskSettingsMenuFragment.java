/*
 * Builds the list of settings entries, each pairing a localized title with the fragment class that
 * shows its panel, and returns that list to the SettingsMenuFragment base.
 */
package com.ralvavan.dp.template.kiosk.settings;

import android.content.Context;

import com.ralvavan.dp.kioskwidgets.view.settings.SettingsMenuElement;
import com.ralvavan.dp.kioskwidgets.view.settings.SettingsMenuFragment;
import com.ralvavan.dp.template.kiosk.KioskApplication;
import com.ralvavan.dp.template.kiosk.settings.panels.account.AccountFragment;
import com.ralvavan.dp.template.kiosk.settings.panels.notifications.NotificationsFragment;
import com.ralvavan.dp.template.kiosk.settings.panels.subscriptions.SubscriptionsFragment;
import com.ralvavan.dp.template.kiosk.support.FeatureFlags;

import java.util.ArrayList;
import java.util.List;

import net.grupovox.cbo.R;

/**
 * The menu of the kiosk's settings: the account's panel, the notifications' panel and the
 * subscriptions' panel, each when the kiosk offers it.
 */
public class KioskSettingsMenuFragment extends SettingsMenuFragment {

    @Override
    protected List<SettingsMenuElement> buildMenu(Context context) {
        // A fresh list on each call, so the flags and the subscription state are read again
        // whenever the menu is built. With all three off, the list is empty. Entries keep the
        // order of the checks.
        List<SettingsMenuElement> menu = new ArrayList<SettingsMenuElement>();
        if (FeatureFlags.isAccountWindowEnabled(context)) {
            menu.add(new SettingsMenuElement(context.getString(R.string.account), AccountFragment.class));
        }
        if (FeatureFlags.isNotificationsAvailable(context)) {
            menu.add(new SettingsMenuElement(context.getString(R.string.afdptek_notifications), NotificationsFragment.class));
        }
        // Requires the application to be a KioskApplication; any other Application class makes
        // this cast throw ClassCastException.
        if (((KioskApplication) context.getApplicationContext()).getSubscriptionController().isSettingsSubscriptionEnabled()) {
            menu.add(new SettingsMenuElement(context.getString(R.string.subscriptions), SubscriptionsFragment.class));
        }
        return menu;
    }
}
