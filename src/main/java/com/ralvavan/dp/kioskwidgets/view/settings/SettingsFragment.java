/*
 * Hosts a settings menu fragment and the settings page it selects, in one of two layouts. In the
 * two-pane layout a content panel sits beside the menu. In the single-pane layout the page
 * replaces the menu inside the menu panel and back restores the menu. onCreateView asks the
 * subclass-built SettingsMenuFragment to map an optional default panel name to a fragment class,
 * instantiates that class by reflection and places the fragments; later menu taps arrive through
 * onFragmentSelected. The fragments are found again by the menuFragmentTag and contentFragmentTag
 * tags, and onBackPressed relies on these to tell which pane is showing.
 */
package com.ralvavan.dp.kioskwidgets.view.settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ralvavan.dp.kioskwidgets.R;

import java.lang.reflect.Constructor;

/**
 * This fragment just display the {@link SettingsMenuFragment} and a content panel to display {@link Fragment} fragments.
 */
public abstract class SettingsFragment extends Fragment implements SettingsMenuFragment.SettingsMenuFragmentListener {

    public static final String ARGUMENT_DEFAULT_PANEL_NAME = "defaultPanelName";

    /**
     * _contentPanel is null when the inflated layout has no content panel, and that null selects
     * single-pane behaviour throughout.
     */
    protected LinearLayout _contentPanel;
    protected LinearLayout _menuPanel;

    protected SettingsMenuFragment _menuFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.settings_fragment, container, false);
        v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        _contentPanel = (LinearLayout) v.findViewById(R.id.settings_menu_fragment_content_panel);
        _menuPanel = (LinearLayout) v.findViewById(R.id.settings_menu_fragment_menu_panel);

        Fragment menuFragment = null;
        // Only a retained fragment looks for existing fragments by tag; otherwise a new menu
        // fragment is built every time.
        if (getRetainInstance()) {
            menuFragment = getActivity().getSupportFragmentManager().findFragmentByTag("menuFragmentTag");
        }

        String defaultPanelName = null;
        if (getArguments() != null) {
            defaultPanelName = getArguments().getString(ARGUMENT_DEFAULT_PANEL_NAME);
        }

        if (menuFragment == null) {
            Bundle menuArgs = new Bundle();
            // The menu fragment gets the default panel name too, so on wide screens it can
            // highlight the matching tab.
            menuArgs.putString(SettingsMenuFragment.ARGUMENT_DEFAULT_TAB_KEY, defaultPanelName);
            menuFragment = buildSettingsMenuFragment(menuArgs);
            menuFragment.setArguments(menuArgs);
        }
        _menuFragment = (SettingsMenuFragment) menuFragment;
        // Set even on a reused menu fragment so its callbacks reach this instance.
        _menuFragment.setSettingsMenuFragmentListener(this);

        Fragment contentFragment = null;
        if (getRetainInstance()) {
            contentFragment = getActivity().getSupportFragmentManager().findFragmentByTag("contentFragmentTag");
        }

        // Called before the menu fragment's own onCreateView, so getSubMenuFragment builds the
        // menu list itself. A null or unknown name yields null, which means no default page.
        Class<? extends Fragment> classToInstantiate = _menuFragment.getSubMenuFragment(getActivity(), defaultPanelName);
        Fragment defaultSubMenuFragment = instantiateFragment(classToInstantiate);

        if (getArguments() != null) {
            // the default panel name is used only once
            getArguments().remove(ARGUMENT_DEFAULT_PANEL_NAME);
        }

        // A default page takes precedence over a retained content fragment.
        if (defaultSubMenuFragment != null) {
            contentFragment = defaultSubMenuFragment;
        }

        // Single pane shows the page if there is one, otherwise the menu. Two pane always shows
        // the menu, plus the page when it is not null.
        if (_contentPanel == null) {
            if (contentFragment != null) {
                showContentFragment(contentFragment, false);
            } else {
                showMenuFragment();
            }

        } else {
            showMenuFragment();
            showContentFragment(contentFragment, false);
        }

        return v;
    }

    private void showMenuFragment() {
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.replace(_menuPanel.getId(), _menuFragment, "menuFragmentTag");
        ft.commit();
    }

    private void showContentFragment(final Fragment fragment, final boolean animate) {
        if (fragment != null) {
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            if (_contentPanel != null) {
                ft.setCustomAnimations(R.anim.quick_fade_in, R.anim.quick_fade_out);
                ft.replace(_contentPanel.getId(), fragment, "contentFragmentTag");
            } else {
                // Zero for both values means no animation, which is what the initial page uses.
                // Taps pass animate true and get the push-left animations.
                int in = 0;
                int out = 0;
                if (animate) {
                    in = R.anim.push_left_in;
                    out = R.anim.push_left_out;
                }
                ft.setCustomAnimations(in, out);
                ft.replace(_menuPanel.getId(), fragment, "contentFragmentTag");
            }
            ft.commit();
        }
    }

    public boolean onBackPressed() {
        boolean backPressedHasBeenTreated = false;
        if (isAdded()) {
            if (_contentPanel == null) {
                Fragment menuFrag = getActivity().getSupportFragmentManager().findFragmentByTag("menuFragmentTag");
                if (menuFrag == null) {
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.setCustomAnimations(R.anim.push_right_in, R.anim.push_right_out);
                    ft.replace(_menuPanel.getId(), _menuFragment, "menuFragmentTag");
                    ft.commit();
                    // Applies the replace at once, so a following findFragmentByTag already sees
                    // the menu.
                    fm.executePendingTransactions();

                    // In single pane, a missing menu tag means a page has replaced the menu.
                    // Otherwise false is returned and the caller handles back itself.
                    backPressedHasBeenTreated = true;
                }
            }
        }
        return backPressedHasBeenTreated;
    }

    private Fragment instantiateFragment(final Class<? extends Fragment> classType) {
        Fragment newFragmentInstance = null;

        if (classType != null) {
            try {
                // Needs a no-argument constructor, and setAccessible lets a non-public one be
                // used. Any failure is logged and yields null, which callers treat as nothing to
                // show.
                Constructor<? extends Fragment> constructor = classType.getDeclaredConstructor();
                constructor.setAccessible(true);
                newFragmentInstance = constructor.newInstance();
            } catch (Exception e) {
                Log.d("SettingsFragment", "error while instantiate new fragment");
                newFragmentInstance = null;
            }
        }

        return newFragmentInstance;
    }

    @Override
    public void onFragmentSelected(final Class<? extends Fragment> fragmentClassName) {
        Fragment newTabFragment = instantiateFragment(fragmentClassName);
        if (newTabFragment != null) {
            showContentFragment(newTabFragment, true);
        }

    }

    /**
     * Subclasses supply the concrete menu. The given Bundle is then set as its arguments after
     * this returns.
     */
    protected abstract SettingsMenuFragment buildSettingsMenuFragment(final Bundle optionalArguments);

}
