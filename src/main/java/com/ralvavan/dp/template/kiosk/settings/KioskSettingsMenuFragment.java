package com.ralvavan.dp.template.kiosk.settings;

import android.content.Context;

import com.ralvavan.dp.kioskwidgets.view.settings.SettingsMenuElement;
import com.ralvavan.dp.kioskwidgets.view.settings.SettingsMenuFragment;
import com.ralvavan.dp.template.kiosk.KioskApplication;
import com.ralvavan.dp.template.kiosk.settings.panels.subscriptions.SubscriptionsFragment;

import java.util.ArrayList;
import java.util.List;

import net.grupovox.cbo.R;

/**
 * The menu of the kiosk's settings: the subscriptions' panel, when the kiosk sells subscriptions.
 */
public class KioskSettingsMenuFragment extends SettingsMenuFragment {

    @Override
    protected List<SettingsMenuElement> buildMenu(Context context) {
        List<SettingsMenuElement> menu = new ArrayList<SettingsMenuElement>();
        if (((KioskApplication) context.getApplicationContext()).getSubscriptionController().isSettingsSubscriptionEnabled()) {
            menu.add(new SettingsMenuElement(context.getString(R.string.subscriptions), SubscriptionsFragment.class));
        }
        return menu;
    }
}
