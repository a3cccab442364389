/*
 * Pairs a menu entry's display name with the Fragment class shown for it. Both are fixed at
 * construction and read back through the getters.
 */
package com.ralvavan.dp.kioskwidgets.view.settings;

import android.support.v4.app.Fragment;

/**
 * An entry of the settings' menu: its name, and the fragment of its panel.
 */
public class SettingsMenuElement {

    private final String _name;
    private final Class<? extends Fragment> _fragment;

    public SettingsMenuElement(String name, Class<? extends Fragment> fragment) {
        _name = name;
        _fragment = fragment;
    }

    public String getName() {
        return _name;
    }

    public Class<? extends Fragment> getFragment() {
        return _fragment;
    }
}
