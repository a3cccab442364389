/*
 * Wraps a single-choice ListView in a vertical LinearLayout. On screens under 600dp smallest width
 * it adds a title row that cannot be selected. Row taps go to one listener as raw list positions,
 * and selectItem converts the other way, from entry index to list position, by adding the header
 * count.
 */
package com.ralvavan.dp.kioskwidgets.view.settings;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvavan.dp.kioskwidgets.R;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.Pixels;

/**
 * The list of the settings' entries. On a narrow screen (smallest width under 600dp), where the
 * menu fills the screen, the list starts with a title row, so a row's position there is its
 * entry's index plus one.
 */
public class SettingsMenuLayout extends LinearLayout {

    /**
     * Told of a tap on a row.
     */
    public interface SettingsMenuLayoutListener {

        /**
         * @param selectedIndex the row's position in the list, the title row included
         */
        void onSettingsItemSelected(int selectedIndex);
    }

    private final ListView _listView;
    private SettingsMenuLayoutListener _listener;

    public SettingsMenuLayout(Context context) {
        super(context);
        setOrientation(VERTICAL);
        _listView = new ListView(context);
        // Single choice makes the list keep exactly one checked row. selectItem sets that row, and
        // the rows show it as activated.
        _listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        if (DeviceUtils.getSmallestScreenWithDP(context) < 600) {
            int padding = Pixels.convertDipsToPixels(context, 16);
            TextView title = new TextView(context);
            title.setPadding(padding, padding, padding, padding);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
            title.setText(R.string.afdpkw_settings_title);
            // With null data and selectable set to false, the title can be neither tapped nor
            // checked, so no tap reports its position.
            _listView.addHeaderView(title, null, false);
        }
        _listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (_listener != null) {
                    // The position is passed on unconverted. Example: with the title row present,
                    // a tap on the first entry reports 1, so a listener that indexes entries must
                    // subtract one on narrow screens.
                    _listener.onSettingsItemSelected(position);
                }
            }
        });
        addView(_listView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setAdapter(ListAdapter adapter) {
        _listView.setAdapter(adapter);
    }

    /**
     * Only one listener is kept: a new one replaces the old, and with none, taps are ignored.
     */
    public void setSettingsMenuLayoutListener(SettingsMenuLayoutListener listener) {
        _listener = listener;
    }

    /**
     * Shows the entry of the index as the chosen one.
     */
    public void selectItem(int index) {
        // Example: on a narrow screen, index 0 checks list position 1, the first entry below the
        // title; on a wide screen it checks position 0.
        _listView.setItemChecked(index + _listView.getHeaderViewsCount(), true);
    }
}
