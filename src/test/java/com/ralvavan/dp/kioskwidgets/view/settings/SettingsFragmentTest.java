/*
 * Checks SettingsFragment's phone navigation between its menu and a panel. Menu supplies a fixed
 * two-entry menu, and Settings plugs that menu in through its factory hook. The test attaches
 * Settings to a bare FragmentActivity and finds the menu's ListView by walking the menu fragment's
 * view tree. It taps the Notifications row and idles the main looper until the menu's exit
 * animation ends. It then checks the fragments by tag, presses back, and expects the menu to be
 * added again.
 */
package com.ralvavan.dp.kioskwidgets.view.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ralvavan.dp.template.kiosk.settings.panels.account.AccountFragment;
import com.ralvavan.dp.template.kiosk.settings.panels.notifications.NotificationsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    /**
     * The order of the entries fixes their rows: row 0 is the title row, so Account is row 1 and
     * Notifications is row 2.
     */
    public static class Menu extends SettingsMenuFragment {
        @Override
        protected List<SettingsMenuElement> buildMenu(Context context) {
            List<SettingsMenuElement> menu = new ArrayList<SettingsMenuElement>();
            menu.add(new SettingsMenuElement("Account", AccountFragment.class));
            menu.add(new SettingsMenuElement("Notifications", NotificationsFragment.class));
            return menu;
        }
    }

    /**
     * Overrides the factory hook so the fragment shows the two-entry test menu.
     */
    public static class Settings extends SettingsFragment {
        @Override
        protected SettingsMenuFragment buildSettingsMenuFragment(Bundle optionalArguments) {
            return new Menu();
        }
    }

    /**
     * On a phone the menu's list starts with its title row: a tap on an entry's row opens that
     * entry's panel in place of the menu, and back brings the menu again.
     */
    @Test
    public void opensTheTappedEntrysPanelThenGoesBackToTheMenu() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Settings settings = new Settings();
        FragmentManager fragments = activity.getSupportFragmentManager();
        // A commit only schedules the transaction; executePendingTransactions runs it now, and
        // idling the main looper runs whatever the fragments posted while being created.
        fragments.beginTransaction().add(android.R.id.content, settings).commit();
        fragments.executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = findListView(fragments.findFragmentByTag("menuFragmentTag").getView());
        assertEquals("Notifications", ((SettingsMenuElement) list.getItemAtPosition(2)).getName());
        // Position 2 is the Notifications row because the title row comes first; the id passed is
        // the same as the position.
        list.performItemClick(null, 2, 2);
        fragments.executePendingTransactions();
        // the menu is removed at the end of its animation
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(fragments.findFragmentByTag("contentFragmentTag") instanceof NotificationsFragment);
        assertNull(fragments.findFragmentByTag("menuFragmentTag"));

        // onBackPressed returns true when it handled back itself by restoring the menu, rather
        // than leaving back to the activity.
        assertTrue(settings.onBackPressed());
        assertNotNull(fragments.findFragmentByTag("menuFragmentTag"));
        assertTrue(fragments.findFragmentByTag("menuFragmentTag").isAdded());
    }

    /**
     * Searches depth-first and returns the first ListView found, or null if there is none. The
     * cast requires a view that is not a ListView to be a ViewGroup, and children that are plain
     * views are skipped.
     */
    private static ListView findListView(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof ViewGroup) {
                ListView found = findListView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
