/*
 * Builds the settings menu from the subclass's buildMenu list, shows it in a SettingsMenuLayout
 * through an adapter, and reports the fragment class of the chosen element to a
 * SettingsMenuFragmentListener, the role SettingsFragment fills. The selected tab is tracked by
 * element name in selectedTabName. That name comes from the arguments or saved state and is kept
 * only on screens whose smallest width is 600 or more, where a tab is selected at creation. Name
 * lookups scan the whole list, so when names repeat the last match wins.
 */
package com.ralvavan.dp.kioskwidgets.view.settings;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.dp.kioskwidgets.subscriptions.SubscriptionActionEventListener;
import com.ralvavan.dp.kioskwidgets.subscriptions.SubscriptionController;
import com.ralvavan.dp.kioskwidgets.subscriptions.SubscriptionListener;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.adapter.AFGenAdapter;

import java.util.List;

/**
 * This class is the Menu fragment used on the Settings panel. This is used with SettingsFragment classes.
 */
public abstract class SettingsMenuFragment extends Fragment implements SubscriptionListener, SettingsMenuLayout.SettingsMenuLayoutListener {

    public static final String SAVESTATE_SELECTED_TAB_KEY = "SaveStateIndex";
    public static final String ARGUMENT_DEFAULT_TAB_KEY = "default_tab";

    /**
     * Built in onCreateView, or earlier by getSubMenuFragment.
     */
    protected List<SettingsMenuElement> _menuList;
    protected SubscriptionController _subscriptionController;
    private SettingsMenuFragmentListener _menuListener;

    private SettingsMenuLayout _settingsMenuLayout;
    private AFGenAdapter<SettingsMenuElement> _adapter;
    /**
     * Held as a name rather than an index so the selection survives changes to the list. It stays
     * null until a tab is chosen on a wide screen.
     */
    private String selectedTabName;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;

        _subscriptionController = new SubscriptionController(getActivity());
        // Registers this fragment for subscription events; the callbacks below do nothing here
        // unless a subclass overrides them.
        _subscriptionController.addSubscriptionsListeners(this);

        _settingsMenuLayout = new SettingsMenuLayout(getActivity());
        _settingsMenuLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        _menuList = buildMenu(getActivity());
        _adapter = new AFGenAdapter<SettingsMenuElement>(getActivity(), _menuList, SettingsMenuCellView.class);
        _settingsMenuLayout.setAdapter(_adapter);
        _settingsMenuLayout.setSettingsMenuLayoutListener(this);
        // Only wide screens select a tab at creation and report its fragment immediately; on
        // narrower ones the menu is shown alone.
        if (DeviceUtils.getSmallestScreenWithDP(getActivity()) >= 600) {

            int selectedIndex = 0;

            // Arguments must be present here; SettingsFragment sets them whenever it builds the
            // menu fragment.
            if (getArguments().containsKey(ARGUMENT_DEFAULT_TAB_KEY)) {
                selectedTabName = getArguments().getString(ARGUMENT_DEFAULT_TAB_KEY);
            }

            // Saved state overrides the argument, so after recreation the last chosen tab comes
            // back instead of the default.
            if (savedInstanceState != null && savedInstanceState.containsKey(SAVESTATE_SELECTED_TAB_KEY)) {
                selectedTabName = savedInstanceState.getString(SAVESTATE_SELECTED_TAB_KEY);
            }
            selectedIndex = findTabIndex(selectedTabName);

            _settingsMenuLayout.selectItem(selectedIndex);

            if (_menuListener != null) {
                _menuListener.onFragmentSelected(_menuList.get(selectedIndex).getFragment());
            }
        }

        view = _settingsMenuLayout;

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // May store null, which findTabIndex later maps to the first tab.
        outState.putString(SAVESTATE_SELECTED_TAB_KEY, selectedTabName);
        super.onSaveInstanceState(outState);
    }

    public void setSettingsMenuFragmentListener(final SettingsMenuFragmentListener fragmentListener) {
        _menuListener = fragmentListener;
    }

    /**
     * Falls back to 0 for an empty name or no match. For names [General, Account, About], "About"
     * gives 2, while "Other" or null give 0.
     */
    private int findTabIndex(String selectedName) {
        int tabIndex = 0;
        if (!TextUtils.isEmpty(selectedName)) {
            for (int i = 0; i < _menuList.size(); i++) {
                if (selectedName.contentEquals(_menuList.get(i).getName())) {
                    tabIndex = i;
                }
            }
        }

        return tabIndex;
    }

    public String getSubMenuFragmentName(final Class<? extends Fragment> fragmentClassName) {
        String tabName = "";
        for (SettingsMenuElement tab : _menuList) {
            // Compares class identity and returns an empty string when no element uses the class.
            tabName = fragmentClassName == tab.getFragment() ? tab.getName() : tabName;
        }
        return tabName;
    }

    public Class<? extends Fragment> getSubMenuFragment(final Context context, final String fragmentClassName) {
        Class<? extends Fragment> tab = null;

        // The list is built on demand because SettingsFragment calls this before the view exists;
        // onCreateView later builds it anew.
        if (_menuList == null) {
            _menuList = buildMenu(context);
        }
        if (!TextUtils.isEmpty(fragmentClassName)) {
            for (SettingsMenuElement tabToTest : _menuList) {
                tab = fragmentClassName.contentEquals(tabToTest.getName()) ? tabToTest.getFragment() : tab;
            }
        }

        return tab;
    }

    @Override
    public void onSettingsItemSelected(int selectedIndex) {
        // On narrow screens, layout positions are one above list indices. Position 3 means element
        // 2, and position 0 becomes -1, which the range check rejects.
        if (DeviceUtils.getSmallestScreenWithDP(getActivity()) < 600) {
            selectedIndex -= 1;
        }

        // Reselecting the current tab does nothing. Because selectedTabName is stored only on wide
        // screens, every narrow-screen tap is forwarded.
        if (selectedIndex >= 0 && selectedIndex < _menuList.size()
                && (TextUtils.isEmpty(selectedTabName) || !_menuList.get(selectedIndex).getName().contentEquals(selectedTabName))) {

            if (DeviceUtils.getSmallestScreenWithDP(getActivity()) >= 600) {
                selectedTabName = _menuList.get(selectedIndex).getName();
            }

            if (_menuListener != null) {
                _menuListener.onFragmentSelected(_menuList.get(selectedIndex).getFragment());
            }
        }
    }

    /***********************************************
     * SubscriptionsListener
     ***********************************************/

    @Override
    public void setOnSubscriptionActionEventListener(SubscriptionActionEventListener listener) {

    }

    @Override
    public void onSubscriptionFailed(ConnectionError error) {
    }

    @Override
    public void onSubscriptionSuccess() {
    }

    @Override
    public void onSubscriptionsUpdated() {
    }

    @Override
    public void onSubscriptionFailed(String productId, ConnectionError error) {

    }

    @Override
    public void onSubscriptionSuccess(String productId, String orderId) {

    }

    @Override
    public void onSubscriptionsUpdated(List<Product> products) {

    }

    @Override
    public void onUserSubscriptionsUpdated(List<Product> products) {

    }

    @Override
    public void onSubscriptionsCanceled(String productId) {

    }

    @Override
    public void onSubscriptionFailedRegister(String productId, ConnectionError connectionError) {

    }

    @Override
    public void onSubscriptionAlreadyBought(String productId) {

    }

    /***********************************************
     * Protected Methods
     ***********************************************/

    protected abstract List<SettingsMenuElement> buildMenu(final Context context);

    protected void notifySettingsMenuElementListChanged() {
        // Reselects by name after a subclass changes _menuList. If the selected "Account" moves
        // from index 1 to 2, index 2 is highlighted; if it is gone, index 0 is.
        int selectedIndex = findTabIndex(selectedTabName);

        _settingsMenuLayout.selectItem(selectedIndex);
        _adapter.notifyDataSetChanged();
    }

    /**
     * Interface callback for get fragments changed on {@link SettingsMenuFragment}.
     */
    public interface SettingsMenuFragmentListener {
        /**
         * Receives the fragment class of the chosen element, which SettingsFragment instantiates
         * and displays.
         */
        public void onFragmentSelected(final Class<? extends Fragment> fragmentClassName);
    }

}
