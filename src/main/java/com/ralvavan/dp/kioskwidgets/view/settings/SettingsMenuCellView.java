/*
 * Builds a menu row that holds one padded TextView. The text colour follows the row's activated
 * state, and the text is filled from the SettingsMenuElement the row is given.
 */
package com.ralvavan.dp.kioskwidgets.view.settings;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.TypedValue;
import android.widget.TextView;

import com.ralvavan.dp.kioskwidgets.R;
import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.adapter.AFItem;

/**
 * A row of the settings' menu: the name of its entry, in the selected colour while the entry is
 * the chosen one.
 */
public class SettingsMenuCellView extends AFItem {

    private final TextView _nameView;

    public SettingsMenuCellView(Context context) {
        super(context);
        int padding = Pixels.convertDipsToPixels(context, 16);
        _nameView = new TextView(context);
        _nameView.setPadding(padding, padding, padding, padding);
        _nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        // The first matching state set wins: activated picks the selected colour, and the empty
        // set matches everything else, so it must stay last.
        _nameView.setTextColor(new ColorStateList(
                new int[][] { new int[] { android.R.attr.state_activated }, new int[] {} },
                new int[] { getResources().getColor(R.color.afdpkw_menu_setting_text_selected),
                        getResources().getColor(R.color.afdpkw_menu_setting_text_default) }));
        // The list marks its checked row as activated; this passes that state down to the text so
        // its colour switches.
        _nameView.setDuplicateParentStateEnabled(true);
        addView(_nameView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void updateModel(Object model) {
        // The model must be a SettingsMenuElement; any other type fails the cast.
        _nameView.setText(((SettingsMenuElement) model).getName());
    }
}
