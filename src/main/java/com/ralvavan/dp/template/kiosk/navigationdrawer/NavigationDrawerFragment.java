package com.ralvavan.dp.template.kiosk.navigationdrawer;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvavan.dp.template.kiosk.KioskApplication;
import com.ralvavan.dp.template.kiosk.support.FeatureFlags;
import com.ralvavan.utils.ColorUtils;

import java.util.HashMap;

import net.grupovox.cbo.R;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class NavigationDrawerFragment extends Fragment {
    /**
     * Shared across instances and keyed by the icon resource id as a string; cleared in onStop so
     * the drawables are rebuilt for the next context.
     */
    public static HashMap<String, Drawable> drawerIconCache = new HashMap<String, Drawable>();

    /**
     * Remember the position of the selected item.
     */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

    /**
     * Shared preference tracking whether the user has already opened the drawer manually.
     */
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";

    /**
     * A pointer to the current callbacks instance (the Activity).
     */
    private NavigationDrawerCallbacks callbacks;

    /**
     * Helper component that ties the action bar to the navigation drawer.
     */
    private ActionBarDrawerToggle drawerToggle;

    private DrawerLayout drawerLayout;
    private ListView drawerListView;
    private View fragmentContainerView;

    private int currentSelectedPosition = 0;
    private boolean fromSavedInstanceState;
    private boolean userLearnedDrawer;

    public NavigationDrawerFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read in the flag indicating whether or not the user has demonstrated awareness of the
        // drawer. See PREF_USER_LEARNED_DRAWER for details.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        userLearnedDrawer = sp.getBoolean(PREF_USER_LEARNED_DRAWER, false);

        // Only a restored state sets fromSavedInstanceState, which stops the drawer from opening
        // automatically on recreation.
        if (savedInstanceState != null) {
            currentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
            fromSavedInstanceState = true;
        }

        // Select either the default item (0) or the last selected item.
        selectItem(currentSelectedPosition);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Indicate that this fragment would like to influence the set of actions in the action bar.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        drawerListView = (ListView) inflater.inflate(
                R.layout.fragment_navigation_drawer, container, false);
        drawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });
        // Footer rows are added in this order: scan, settings, redeem, subscriptions. Each reports
        // a fixed code through onNavigationDrawerFooterSelected, and the activity must handle that
        // same code.
        if (FeatureFlags.isScanEnabled(getActivity())) {
            View scanItem = inflater.inflate(R.layout.fragment_navigation_drawer_item, container, false);
            ImageView scanIcon = (ImageView) scanItem.findViewById(android.R.id.icon1);
            scanIcon.setImageDrawable(getDrawerIcon(getActivity(), R.drawable.ic_actionbar_scan));
            TextView scanTitle = (TextView) scanItem.findViewById(android.R.id.text1);
            scanTitle.setText(getString(R.string.scan));

            scanItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (callbacks != null) {
                        callbacks.onNavigationDrawerFooterSelected(69);
                    }
                }
            });

            // Footer rows are not selectable, so they never change the checked position; their own
            // click listener handles taps.
            drawerListView.addFooterView(scanItem, null, false);
        }

        // Setting item
        View settingsItem = inflater.inflate(R.layout.fragment_navigation_drawer_item, container, false);
        ImageView settingsIcon = (ImageView) settingsItem.findViewById(android.R.id.icon1);
        settingsIcon.setImageDrawable(getDrawerIcon(getActivity(), R.drawable.ic_actionbar_settings));
        TextView settingsTitle = (TextView) settingsItem.findViewById(android.R.id.text1);
        settingsTitle.setText(getString(R.string.settings));

        settingsItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callbacks != null) {
                    callbacks.onNavigationDrawerFooterSelected(67);
                }
            }
        });

        drawerListView.addFooterView(settingsItem, null, false);

        if (FeatureFlags.isRedeemPopupEnabled(getActivity())) {
            View redeemItem = inflater.inflate(R.layout.fragment_navigation_drawer_item, container, false);
            ImageView redeemIcon = (ImageView) redeemItem.findViewById(android.R.id.icon1);
            redeemIcon.setImageDrawable(getDrawerIcon(getActivity(), R.drawable.ic_actionbar_redeem));
            TextView redeemTitle = (TextView) redeemItem.findViewById(android.R.id.text1);
            redeemTitle.setText(getString(R.string.redeem));

            redeemItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (callbacks != null) {
                        callbacks.onNavigationDrawerFooterSelected(68);
                    }
                }
            });

            drawerListView.addFooterView(redeemItem, null, false);
        }

        // Subscription item
        if (((KioskApplication) getActivity().getApplicationContext()).getSubscriptionController().isSettingsSubscriptionEnabled()) {
            View restoreItem = inflater.inflate(R.layout.fragment_navigation_drawer_item, container, false);
            ImageView restoreIcon = (ImageView) restoreItem.findViewById(android.R.id.icon1);
            restoreIcon.setImageDrawable(getDrawerIcon(getActivity(), R.drawable.ic_actionbar_subscription));
            TextView restoreTitle = (TextView) restoreItem.findViewById(android.R.id.text1);
            restoreTitle.setText(getString(R.string.subscriptions));

            restoreItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (callbacks != null) {
                        callbacks.onNavigationDrawerFooterSelected(60);
                    }
                }
            });

            drawerListView.addFooterView(restoreItem, null, false);
        }

        // Footers must be added before setAdapter for list widgets on older platform versions.
        drawerListView.setAdapter(new NavigationDrawerAdapter(
                getActivity(),
                R.layout.fragment_navigation_drawer_item,
                FeatureFlags.getNavigationItems(getActivity())));
        // Restores the highlighted row when the view is rebuilt, since selectItem in onCreate ran
        // before the list existed.
        drawerListView.setItemChecked(currentSelectedPosition, true);
        return drawerListView;
    }

    /**
     * Check if drawer is opened
     * @return
     */
    public boolean isDrawerOpen() {
        return drawerLayout != null && drawerLayout.isDrawerOpen(fragmentContainerView);
    }

    /**
     * Users of this fragment must call this method to set up the navigation drawer interactions.
     *
     * @param fragmentId   The android:id of this fragment in its activity's layout.
     * @param drawerLayout The DrawerLayout containing this fragment's UI.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // Call only after the activity's views exist; both drawer opening and isDrawerOpen depend
        // on this view.
        fragmentContainerView = getActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;

        // set a custom shadow that overlays the main content when the drawer opens
        this.drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

        ActionBar actionBar = getSupportActionBarCompat();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        // ActionBarDrawToggle facilitates the link between the top-left app icon and the drawer
        drawerToggle = new ActionBarDrawerToggle(
                getActivity(),                    /* host Activity */
                drawerLayout,                    /* DrawerLayout object */
                R.string.open,             /* "open drawer" description for accessibility */
                R.string.close              /* "close drawer" description for accessibility */
        ) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // Drawer events can arrive after the fragment is detached, when getActivity would
                // be null.
                if (!isAdded()) {
                    return;
                }

                getActivity().supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu()
                getSupportActionBarCompat().setTitle(getCurrentTitle());
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!isAdded()) {
                    return;
                }

                // The flag is stored the first time the user opens the drawer, so it is not opened
                // automatically again.
                if (!userLearnedDrawer) {
                    // The user manually opened the drawer; store this flag to prevent auto-showing
                    // the navigation drawer automatically in the future.
                    userLearnedDrawer = true;
                    SharedPreferences sp = PreferenceManager
                            .getDefaultSharedPreferences(getActivity());
                    sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).apply();
                }

                getActivity().supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu()
                getSupportActionBarCompat().setTitle(R.string.afdptek_public_app_name);
            }
        };

        // setupMenu the drawer toggle arrow
        Drawable drawable = getActivity().getResources().getDrawable(R.drawable.ic_drawer);
        // The drawer icon is tinted with the configured colour before it becomes the home
        // indicator.
        if (drawable != null) {
            drawable.setColorFilter(FeatureFlags.getDrawerIndicatorColor(getActivity()), PorterDuff.Mode.SRC_IN);
            drawerToggle.setHomeAsUpIndicator(drawable);
        }

        // If the user hasn't 'learned' about the drawer, open it to introduce them to the drawer.
        if (!userLearnedDrawer && !fromSavedInstanceState) {
            this.drawerLayout.openDrawer(fragmentContainerView);
        }

        // Defer code dependent on restoration of previous instance state.
        this.drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.syncState();
            }
        });

        this.drawerLayout.setDrawerListener(drawerToggle);
    }

    /**
     * Can run before the view or drawer exist, as in onCreate, so each is null-checked; the
     * callback fires only once attached.
     */
    private void selectItem(int position) {
        currentSelectedPosition = position;
        if (drawerListView != null) {
            drawerListView.setItemChecked(position, true);
        }
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(fragmentContainerView);
        }
        if (callbacks != null) {
            callbacks.onNavigationDrawerItemSelected(position);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            callbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            // Fails fast when the host activity cannot receive drawer events.
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        getSupportActionBarCompat().setTitle(getCurrentTitle());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = null;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cached drawables hold a context, so the cache is emptied when the fragment stops.
        drawerIconCache.clear();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_SELECTED_POSITION, currentSelectedPosition);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forward the new configuration the drawer toggle component.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // If the drawer is open, adjust the action bar. See also
        // showGlobalContextActionBar, which controls the top-left area of the action bar.
        if (drawerLayout != null && isDrawerOpen()) {
            showGlobalContextActionBar();
        }
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (!drawerToggle.onOptionsItemSelected(item)) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Updates the action bar while the drawer is open, using the standard navigation mode.
     */
    private void showGlobalContextActionBar() {
        ActionBar actionBar = getSupportActionBarCompat();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    }

    private ActionBar getSupportActionBarCompat() {
        return ((ActionBarActivity) getActivity()).getSupportActionBar();
    }

    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
    public interface NavigationDrawerCallbacks {
        /**
         * Called when an item in the navigation drawer is selected.
         */
        void onNavigationDrawerItemSelected(int position);
        void onNavigationDrawerFooterSelected(int footerType);
    }

    /**
     * Return the current selected item position
     *
     * @return
     */
    public int getCurrentSelectedPosition(){return currentSelectedPosition;}

    /**
     * Get drawer toggle
     *
     * @return
     */
    public ActionBarDrawerToggle getDrawerToggle(){return drawerToggle;}

    /**
     * Falls back to the app name when the position has no matching navigation item, e.g. position
     * 5 with 3 items.
     */
    public String getCurrentTitle() {
        String result = getString(R.string.afdptek_public_app_name);
        NavigationDrawerItem[] navigationDatas = FeatureFlags.getNavigationItems(getActivity());
        int currentPosition = getCurrentSelectedPosition();
        if (currentPosition < navigationDatas.length) {
            result = navigationDatas[currentPosition].getTitle();
        }

        return result;

    }

    /**
     * Builds one icon per state. The pressed state is listed first and wins over activated; the
     * empty state set is the default and must come last.
     */
    private static Drawable createDrawerIcon(Context context, int iconResource) {
        int defaultColor = context.getResources().getColor(R.color.afdpkw_menu_setting_text_default);
        int pressColor = context.getResources().getColor(R.color.afdpkw_menu_setting_text_selected);
        int selectColor = context.getResources().getColor(R.color.afdpkw_menu_setting_text_selected);

        Drawable normalIcon = ColorUtils.forceColorFilter(context, defaultColor, iconResource);

        Drawable pressIcon = ColorUtils.forceColorFilter(context, pressColor, iconResource);
        Drawable selectIcon = ColorUtils.forceColorFilter(context, selectColor, iconResource);

        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, pressIcon);
        stateListDrawable.addState(new int[]{android.R.attr.state_activated}, selectIcon);
        stateListDrawable.addState(new int[]{}, normalIcon);

        return stateListDrawable;
    }

    public static Drawable getDrawerIcon(Context context, int iconResource) {
        Drawable result = null;
        // Non-positive resource ids or a null context give null instead of an icon.
        if (iconResource > 0 && context != null) {
            if (!drawerIconCache.containsKey(String.valueOf(iconResource))) {
                Drawable drawerIcon = createDrawerIcon(context, iconResource);
                drawerIconCache.put(String.valueOf(iconResource), drawerIcon);
            }

            result = drawerIconCache.get(String.valueOf(iconResource));
        }

        return result;
    }
}
