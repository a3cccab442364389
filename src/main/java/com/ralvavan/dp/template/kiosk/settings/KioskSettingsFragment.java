/*
 * Plugs the kiosk's own menu into the shared SettingsFragment by overriding the factory method the
 * base class calls for its menu. The optional arguments are not passed on.
 */
package com.ralvavan.dp.template.kiosk.settings;

import android.os.Bundle;

import com.ralvavan.dp.kioskwidgets.view.settings.SettingsFragment;
import com.ralvavan.dp.kioskwidgets.view.settings.SettingsMenuFragment;

/**
 * The kiosk's settings (the drawer's settings footer): its menu and the chosen entry's panel.
 */
public class KioskSettingsFragment extends SettingsFragment {

    @Override
    protected SettingsMenuFragment buildSettingsMenuFragment(Bundle optionalArguments) {
        return new KioskSettingsMenuFragment();
    }
}
