/*
 * Builds a scrolling column of checkable switches and turns each change into a call on the shared
 * PushController. Initial states come from the controller's subscription queries and, for titles,
 * from a stored set of titles switched off, so a title never seen before starts on. Title switches
 * map to title ids in display order. Whenever one changes, the off set is saved and the titles
 * that are on are sent as channels; a new subscription sends them again from onPushSubscribed.
 */
package com.ralvavan.dp.template.kiosk.settings.panels.notifications;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskwidgets.push.PushController;
import com.ralvavan.dp.template.kiosk.support.FeatureFlags;
import com.ralvavan.dp.template.kiosk.support.StateDrawables;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.grupovox.cbo.R;

/**
 * The notifications' panel of the settings: a switch for the pushes, one per title (the channels
 * of the subscription are the titles switched on, which the panel keeps), one for the downloads
 * in background and, when the kiosk localizes its pushes, one for the pushes by location.
 */
public class NotificationsFragment extends Fragment implements CompoundButton.OnCheckedChangeListener,
        PushController.PushControllerNotificationListener {

    private static final String PREFERENCES_NAME = "KioskNotificationsPanel";
    private static final String PREFERENCE_TITLES_OFF = "titlesOff";

    private PushController _pushController;
    private LinearLayout _switches;
    private CheckBox _pushesSwitch;
    private CheckBox _backgroundSwitch;
    private CheckBox _locationSwitch;
    /**
     * Insertion order follows KioskKitController's titles, so titlesOn lists ids in display order.
     */
    private final Map<CompoundButton, String> _titleSwitches = new LinkedHashMap<CompoundButton, String>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getActivity();
        _pushController = PushController.getInstance(context);
        ScrollView scrollView = new ScrollView(context);
        scrollView.setBackgroundResource(R.drawable.afdptek_app_background_repeat);
        _switches = new LinearLayout(context);
        _switches.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(_switches);

        _pushesSwitch = addSwitch(getString(R.string.afdptek_notifications_pushes), _pushController.isSubscribedToNotifications(context));
        // The map is a field that outlives a view, so it is emptied before a recreated view adds
        // its switches.
        _titleSwitches.clear();
        Set<String> titlesOff = preferences().getStringSet(PREFERENCE_TITLES_OFF, new HashSet<String>());
        for (Title title : KioskKitController.getInstance(context).getTitles()) {
            _titleSwitches.put(addSwitch(title.getName(), !titlesOff.contains(title.getId())), title.getId());
        }
        // When a flag is off, its field stays null, and the comparison with it in onCheckedChanged
        // never matches.
        if (FeatureFlags.isNotificationsBackgroundDownloadEnabled(context)) {
            _backgroundSwitch = addSwitch(getString(R.string.afdptek_notifications_download_in_background),
                    _pushController.isSubscribedToDownloadInBackground(context));
        }
        if (FeatureFlags.isNotificationsLocalizationEnabled(context)) {
            _locationSwitch = addSwitch(getString(R.string.afdptek_notifications_location),
                    _pushController.isSubscribedToLocalizedNotifications(context));
        }
        return scrollView;
    }

    private CheckBox addSwitch(String label, boolean checked) {
        CheckBox toggle = new CheckBox(getActivity());
        toggle.setButtonDrawable(StateDrawables.toggleButtonDrawable(getActivity()));
        toggle.setText(label);
        toggle.setTextColor(FeatureFlags.getPrimaryTextColor(getActivity()));
        // The state is set before the listener is attached, so filling in the initial values
        // triggers onCheckedChanged for none of them.
        toggle.setChecked(checked);
        toggle.setOnCheckedChangeListener(this);
        _switches.addView(toggle);
        return toggle;
    }

    private SharedPreferences preferences() {
        return getActivity().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * @return the ids of the titles switched on
     */
    private List<String> titlesOn() {
        List<String> titles = new ArrayList<String>();
        for (Map.Entry<CompoundButton, String> title : _titleSwitches.entrySet()) {
            if (title.getKey().isChecked()) {
                titles.add(title.getValue());
            }
        }
        return titles;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        // Any button that is none of the three named switches is taken to be a title switch.
        if (button == _pushesSwitch) {
            if (isChecked) {
                _pushController.subscribeToNotifications(titlesOn(), this);
            } else {
                _pushController.unsubscribeToNotification(this);
            }
        } else if (button == _backgroundSwitch) {
            _pushController.allowDownloadInBackground(isChecked);
        } else if (button == _locationSwitch) {
            if (isChecked) {
                _pushController.updateNotificationsLocation();
            } else {
                _pushController.cancelNotificationsLocation();
            }
        } else {
            // Example: titles a, b and c with b unchecked give titlesOn [a, c] and titlesOff {b}.
            // Ids stored earlier for titles no longer listed are dropped, because the set is
            // rebuilt from the current switches.
            List<String> titlesOn = titlesOn();
            Set<String> titlesOff = new HashSet<String>(_titleSwitches.values());
            titlesOff.removeAll(titlesOn);
            // commit() writes synchronously, so the file already holds the new set when the
            // channels are updated.
            preferences().edit().putStringSet(PREFERENCE_TITLES_OFF, titlesOff).commit();
            _pushController.updateNotificationsChannels(titlesOn);
        }
    }

    /**
     * The subscription is made with the titles switched on, which are then sent as its channels.
     */
    @Override
    public void onPushSubscribed() {
        _pushController.updateNotificationsChannels(titlesOn());
    }

    /**
     * The unsubscription turned the downloads in background off too.
     */
    @Override
    public void onPushUnsubscribed() {
        if (_backgroundSwitch != null) {
            // If the value differs, setChecked fires onCheckedChanged, which passes the new value
            // to allowDownloadInBackground.
            _backgroundSwitch.setChecked(_pushController.isSubscribedToDownloadInBackground(_backgroundSwitch.getContext()));
        }
    }

    @Override
    public void onPushError(ConnectionError error) {
    }
}
